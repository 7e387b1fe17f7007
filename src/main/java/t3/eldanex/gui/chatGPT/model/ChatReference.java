package t3.eldanex.gui.chatGPT.model;

/**
 * Points at one conversation of a chat view, by its place in the list.
 */
public record ChatReference(int index) {
}
