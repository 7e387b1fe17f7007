package t3.utils.gui;

/**
 * Told whenever the text or the caret of an input moves, so suggestions can follow.
 */
@FunctionalInterface
public interface CompletionProvider {

    void update();
}
