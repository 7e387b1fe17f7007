/*
 * Finds the @-mention that the caret is currently typing. It takes the whitespace-delimited token
 * around the caret, accepts it only if it starts with '@', and returns its range plus the text
 * between '@' and the caret.
 */
package t3.eldanex.gui.chatGPT.prompt;

import java.util.Optional;

public final class MentionParser {

  private MentionParser() {}

  public static Optional parse(String text, int caretOffset) {
    MentionContext ctx = new MentionContext(text, caretOffset);
    return findMention(ctx);
  }

  private static Optional findMention(MentionContext ctx) {
    if (!ctx.isValid()) {
      return Optional.empty();
    }

    int tokenStart = findTokenStart(ctx);

    if (!isAtSign(ctx, tokenStart)) {
      return Optional.empty();
    }

    if (!isTokenStart(ctx, tokenStart)) {
      return Optional.empty();
    }

    TokenRange tokenRange = findTokenEnd(ctx, tokenStart);

    if (!tokenRange.contains(ctx.caretOffset)) {
      return Optional.empty();
    }

    // The query stops at the caret, not at the token end; with the caret at 5 in that example it
    // is "a", while the range stays 3 to 7.
    String query = ctx.text.substring(tokenStart + 1, ctx.caretOffset);
    return Optional.of(new SelectionRange(tokenStart, tokenRange.end(), query));
  }

  /**
   * Walks left from the character before the caret until whitespace or the start of the text; it
   * returns the caret itself when the caret follows whitespace.
   */
  private static int findTokenStart(MentionContext ctx) {
    int i = ctx.caretOffset - 1;
    while (i >= 0 && !Character.isWhitespace(ctx.text.charAt(i))) {
      i--;
    }
    return i + 1;
  }

  private static boolean isAtSign(MentionContext ctx, int tokenStart) {
    // The length check covers a caret that sits at the end of the text just after whitespace.
    return tokenStart < ctx.text.length() && ctx.text.charAt(tokenStart) == '@';
  }

  private static boolean isTokenStart(MentionContext ctx, int tokenStart) {
    return tokenStart == 0 || Character.isWhitespace(ctx.text.charAt(tokenStart - 1));
  }

  private static TokenRange findTokenEnd(MentionContext ctx, int tokenStart) {
    int end = tokenStart;
    while (end < ctx.text.length() && !Character.isWhitespace(ctx.text.charAt(end))) {
      end++;
    }
    return new TokenRange(tokenStart, end);
  }
}
