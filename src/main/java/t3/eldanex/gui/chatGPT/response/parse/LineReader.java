package t3.eldanex.gui.chatGPT.response.parse;

import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates line-by-line navigation over a text string.
 */
public final class LineReader {

	/**
	 * position runs from 0 to lines.size(). Equal to size means the reader is exhausted.
	 */
	private final List<String> lines;
	private int position;

	private LineReader(List<String> lines) {
		this.lines = lines;
		this.position = 0;
	}

	/**
	 * Creates a LineReader from the given text.
	 *
	 * @param text the text to split into lines
	 * @return a new LineReader
	 */
	public static LineReader of(String text) {
		if (null == text || text.isEmpty()) {
			// Empty text gives zero lines. Splitting "" would give one empty line instead.
			return new LineReader(List.of());
		}
		// A limit of -1 keeps trailing empty lines, so "a\n" gives ["a", ""]. A "\r" before each
		// "\n" stays at the end of its line.
		return new LineReader(Arrays.asList(text.split("\n", -1)));
	}

	/**
	 * Checks whether there are more lines to read.
	 *
	 * @return true if there are remaining lines
	 */
	public boolean hasNext() {
		return position < lines.size();
	}

	/**
	 * Peeks at the current line without advancing.
	 *
	 * @return the current line
	 * @throws IllegalStateException if no more lines
	 */
	public String peek() {
		ensureHasNext();
		return lines.get(position);
	}

	/**
	 * Peeks at the current line trimmed, without advancing.
	 *
	 * @return the trimmed current line
	 * @throws IllegalStateException if no more lines
	 */
	public String peekTrimmed() {
		return peek().trim();
	}

	/**
	 * Returns the current line and advances past it.
	 *
	 * @return the consumed line
	 * @throws IllegalStateException if no more lines
	 */
	public String next() {
		ensureHasNext();
		// Returns the line at the old position, then moves forward by one.
		return lines.get(position++);
	}

	/**
	 * Peeks at the next line without advancing (for lookahead).
	 *
	 * @return the next line, or empty string if at the end
	 */
	public String peekNext() {
		int nextIndex = position + 1;
		// An empty string is returned both past the end and for a real blank line. Callers cannot
		// tell these apart.
		return nextIndex < lines.size() ? lines.get(nextIndex) : "";
	}

	/**
	 * Peeks at the previous line without changing position.
	 *
	 * @return the previous line, or empty string if at the start
	 */
	public String peekPrevious() {
		int previousIndex = position - 1;
		// At position 0 this returns "", the same as a blank previous line.
		return previousIndex >= 0 ? lines.get(previousIndex) : "";
	}

	/**
	 * Checks whether the reader is at the start of the line list.
	 *
	 * @return true if at position 0
	 */
	public boolean isAtStart() {
		return position == 0;
	}

	/**
	 * Returns the current line index (0-based).
	 *
	 * @return the current position
	 */
	public int getPosition() {
		return position;
	}

	private void ensureHasNext() {
		if (!hasNext()) {
			throw new IllegalStateException("No more lines available");
		}
	}
}
