/*
 * Checks how ChatResponseParser splits an answer written in Markdown style into an ordered list of
 * text, code and chart blocks, and turns text blocks into plain text with style ranges. Backtick
 * and tilde fences both mark code, a fence tagged chart with valid JSON becomes a chart, and an
 * empty fence yields no block. The second test covers unfinished fences, chart fences with bad
 * JSON, and blank or null input.
 */
package t3.eldanex.gui.chatGPT.response.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

import t3.eldanex.gui.chatGPT.response.parse.blocks.ChartBlock;
import t3.eldanex.gui.chatGPT.response.parse.blocks.ChatBlock;
import t3.eldanex.gui.chatGPT.response.parse.blocks.CodeBlock;
import t3.eldanex.gui.chatGPT.response.parse.blocks.TextBlock;

class ChatResponseParserTest {

    /**
     * One parser instance serves both tests.
     */
    final ChatResponseParser parser = new ChatResponseParser();

    @Test
    void anAnswerSplitsIntoTextCodeAndChartBlocksInOrder() {
        // The first line ends in \r, so a CRLF ending must not reach the text block's content.
        List<ChatBlock> blocks = parser.parse("""
                Orders over **100**:\r
                ```javascript
                db.orders.find({total: {$gt: 100}})
                ```
                Or with `aggregate`:
                ~~~js
                db.orders.aggregate([{$match: {}}])
                ~~~
                ```chart
                {"title": "Totals", "data": [{"label": "Ann", "value": 250}, {"label": "Cy", "value": 120}]}
                ```
                ```
                ```
                Done.""");
        // Six blocks: text, code, text, code, chart, text; the empty fence adds none.
        assertEquals(6, blocks.size(), blocks.toString());
        TextBlock first = assertInstanceOf(TextBlock.class, blocks.get(0));
        assertEquals("Orders over **100**:", first.getContent());
        // The ** markers are dropped from the formatted text but kept in the raw content.
        assertEquals("Orders over 100:", first.getFormatted().text());
        assertEquals(SWT.BOLD, first.getFormatted().styles().get(0).fontStyle);
        // The bold range starts at 12, where "100" begins in "Orders over 100:".
        assertEquals(12, first.getFormatted().styles().get(0).start);
        CodeBlock find = assertInstanceOf(CodeBlock.class, blocks.get(1));
        assertEquals("db.orders.find({total: {$gt: 100}})", find.getContent());
        assertEquals("javascript", find.language());
        // Inline backticks are removed, not styled into separate blocks.
        assertEquals("Or with aggregate:", ((TextBlock) blocks.get(2)).getFormatted().text());
        // The tilde fence tagged js still gives a code block with just the code.
        assertEquals("db.orders.aggregate([{$match: {}}])", blocks.get(3).getContent());
        ChartBlock chart = assertInstanceOf(ChartBlock.class, blocks.get(4));
        assertEquals("Totals", chart.title());
        assertEquals(List.of("Ann", "Cy"), chart.labels());
        // Chart values come back as doubles, even when written as integers.
        assertEquals(List.of(250.0, 120.0), chart.values());
        // The empty block adds nothing; the text after it is the last block.
        assertEquals("Done.", blocks.get(5).getContent());
    }

    @Test
    void unfinishedBlocksBadChartsAndBlankAnswers() {
        // The chart fence holds no JSON, so it stays a CodeBlock tagged chart. The js fence never
        // closes, yet its code still becomes a block.
        List<ChatBlock> blocks = parser.parse("```chart\nnot json\n```\n```js\ndb.a.find()");
        assertEquals(2, blocks.size());
        assertEquals("chart", assertInstanceOf(CodeBlock.class, blocks.get(0)).language());
        assertEquals("db.a.find()", blocks.get(1).getContent());
        // Input with only whitespace gives an empty list.
        assertTrue(parser.parse(" \n\n ").isEmpty());
        assertTrue(parser.parse(null).isEmpty());
        TextBlock list = assertInstanceOf(TextBlock.class, parser.parse("# Result\n- one\n- two").get(0));
        // The heading marker is dropped and each "- " item becomes a bullet, U+2022 followed by a
        // space.
        assertEquals("Result\n\u2022 one\n\u2022 two", list.getFormatted().text());
    }
}
