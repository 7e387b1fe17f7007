/*
 * Converts markdown prose line by line into plain display text plus SWT style ranges whose offsets
 * index into that output text. format handles a heading as one bold run and replaces a bullet's
 * marker. It passes all other text, and a bullet's remainder, to appendInline for the bold and
 * code spans.
 */
package t3.eldanex.gui.chatGPT.response.parse.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

import t3.eldanex.gui.chatGPT.ChatPalette;

/**
 * Turns the markdown of answer prose into display text: headings and **bold** become bold runs,
 * `code` a shaded run, and list items start with a bullet.
 */
public class TextFormatter {

    /**
     * Group 1 captures a lazy bold span and group 2 a backtick code span; the lazy match keeps
     * "**a** and **b**" as two runs.
     */
    private static final Pattern INLINE = Pattern.compile("\\*\\*(.+?)\\*\\*|`([^`]+)`");
    private static final Pattern HEADING = Pattern.compile("^#{1,6}\\s+(.*)$");
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");

    public FormattedText format(String text) {
        StringBuilder out = new StringBuilder();
        List<StyleRange> styles = new ArrayList<>();
        // A limit of -1 keeps trailing empty strings, so blank lines at the end stay in the
        // output.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            String line = lines[i];
            Matcher heading = HEADING.matcher(line);
            Matcher bullet = BULLET.matcher(line);
            if (heading.matches()) {
                // Marks inside a heading are dropped: the whole line is one bold run.
                String title = heading.group(1).replace("**", "").replace("`", "");
                styles.add(bold(out.length(), title.length()));
                out.append(title);
                continue;
            }
            if (bullet.matches()) {
                // The indentation is kept and the marker becomes a bullet and a space, so "  -
                // item" yields "  • item".
                out.append(bullet.group(1)).append("\u2022 ");
                line = bullet.group(2);
            }
            appendInline(line, out, styles);
        }
        return new FormattedText(out.toString(), styles);
    }

    private static void appendInline(String line, StringBuilder out, List<StyleRange> styles) {
        Matcher m = INLINE.matcher(line);
        int last = 0;
        while (m.find()) {
            // Copies the plain text before the match, then records the style at the output offset
            // where the unmarked span begins, keeping offsets aligned with the stripped text.
            out.append(line, last, m.start());
            int start = out.length();
            if (m.group(1) != null) {
                out.append(m.group(1));
                styles.add(bold(start, m.group(1).length()));
            } else {
                out.append(m.group(2));
                StyleRange code = new StyleRange(start, m.group(2).length(), null, ChatPalette.CODE_BACKGROUND);
                styles.add(code);
            }
            last = m.end();
        }
        out.append(line.substring(last));
    }

    private static StyleRange bold(int start, int length) {
        return new StyleRange(start, length, null, null, SWT.BOLD);
    }
}
