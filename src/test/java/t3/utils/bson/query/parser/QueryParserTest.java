/*
 * Exercises the query parser on shell-style text. Constructor calls, regex literals and unquoted
 * or quoted keys become typed values. Blank text gives an empty document unless the second
 * argument requires content. Unclosed, repeated or non-document input throws ParseException. Cell
 * text parses as a value, falling back to a plain string.
 */
package t3.utils.bson.query.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonRegularExpression;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import t3.utils.bson.DocumentConverter;
import t3.utils.parse.ParseException;

class QueryParserTest {

    final QueryParser parser = new QueryParser();

    @Test
    void readsShellSyntaxIntoTypedValues() throws Exception {
        Document query = DocumentConverter.toBsonDocument(parser.parse(
                "{ name: 'pen', _id: ObjectId('5f1d7f1e2b3c4d5e6f708192'), at: ISODate('2020-01-01T00:00:00Z'),"
                        + " n: NumberLong(5), re: /ab+c/i, \"age\": { $in: [1, 2.5] } }", false));
        assertEquals("pen", query.get("name"));
        assertEquals(new ObjectId("5f1d7f1e2b3c4d5e6f708192"), query.get("_id"));
        // 1577836800000 ms is 18262 days of 86400 seconds after the epoch, which is
        // 2020-01-01T00:00:00Z.
        assertEquals(new Date(1577836800000L), query.get("at"));
        assertEquals(5L, query.get("n"));
        assertEquals(new BsonRegularExpression("ab+c", "i"), query.get("re"));
        // Whole numbers stay Integer and decimals become Double, so the list compares equal to
        // List.of(1, 2.5).
        assertEquals(List.of(1, 2.5), ((Document) query.get("age")).get("$in"));
    }

    @Test
    void blankTextIsAnEmptyDocumentUnlessRequired() throws Exception {
        // Whitespace-only text counts as blank.
        assertEquals(new BsonDocument(), parser.parse("  ", false));
        assertThrows(ParseException.class, () -> parser.parse("", true));
    }

    @Test
    void malformedOrNonDocumentTextIsAParseError() {
        ParseException error = assertThrows(ParseException.class, () -> parser.parse("{ kind: 'even' ", false));
        // The error message quotes the unclosed input.
        assertTrue(error.getMessage().contains("{ kind: 'even'"), error.getMessage());
        // Two documents in a row and a top-level array are both rejected, since the text must be
        // exactly one document.
        assertThrows(ParseException.class, () -> parser.parse("{ a: 1 } { b: 2 }", false));
        assertThrows(ParseException.class, () -> parser.parse("[ { a: 1 } ]", false));
    }

    @Test
    void cellTextIsAValueOrElseAString() {
        // Numeric cell text becomes an Integer. Text that does not parse as a value is kept as a
        // string.
        assertEquals(42, DocumentConverter.toJavaValue(parser.parseCellValue("42")));
        assertEquals("two words", DocumentConverter.toJavaValue(parser.parseCellValue("two words")));
    }
}
