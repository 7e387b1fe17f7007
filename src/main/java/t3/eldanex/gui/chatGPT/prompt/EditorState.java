package t3.eldanex.gui.chatGPT.prompt;

/**
 * Prompt text with its caret offset.
 */
record EditorState(String text, int caretOffset) {
}
