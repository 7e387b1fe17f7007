package t3.eldanex.gui.chatGPT.prompt;

/**
 * A token's start and end offsets. The caret at the end belongs to the token, the caret at the
 * start (before the "@") does not.
 */
record TokenRange(int start, int end) {

    boolean contains(int offset) {
        return start < offset && offset <= end;
    }
}
