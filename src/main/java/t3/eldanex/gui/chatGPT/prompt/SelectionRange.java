package t3.eldanex.gui.chatGPT.prompt;

/**
 * The offsets of an "@" mention in the prompt and the query typed after the "@".
 */
final class SelectionRange {
    private final int start;
    private final int end;
    private final String query;

    SelectionRange(int start, int end, String query) {
        this.start = start;
        this.end = end;
        this.query = query;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }

    String getQuery() {
        return query;
    }
}
