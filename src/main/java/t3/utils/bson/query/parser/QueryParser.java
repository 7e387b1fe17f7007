package t3.utils.bson.query.parser;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.json.JsonParseException;
import org.bson.json.JsonReader;

import t3.utils.parse.ParseException;

/**
 * Reads shell-style query text: unquoted keys, single or double quotes, regular expression
 * literals and the shell's constructors (ObjectId, ISODate, NumberLong, NumberDecimal, new Date,
 * ...), as well as strict and relaxed extended JSON. The driver's JSON reader does the reading;
 * this class adds the empty-text rule and turns its errors into ParseException.
 */
public class QueryParser {

    /**
     * The text is read as the value of a wrapper document, so text left after the value (an
     * unclosed brace, a second document) is an error rather than silently ignored.
     */
    private static final String WRAPPER_KEY = "q";

    /**
     * Parses one document. Blank text gives an empty document, unless required is set, in which
     * case it is an error.
     */
    public BsonDocument parse(final String text, final boolean required) throws ParseException {
        if (text == null || text.isBlank()) {
            if (required) {
                throw new ParseException("A document is required, e.g. { name: 'value' }");
            }
            return new BsonDocument();
        }
        final BsonValue value = parseValue(text);
        if (!value.isDocument()) {
            throw new ParseException("Expected a document in braces but found " + describe(value) + ": " + text.strip());
        }
        return value.asDocument();
    }

    /**
     * Parses any single value: a document, an array, a number, a quoted string, a constructor
     * such as ObjectId('...'), true, false or null.
     */
    public BsonValue parseValue(final String text) throws ParseException {
        if (text == null || text.isBlank()) {
            throw new ParseException("A value is required");
        }
        try {
            final JsonReader reader = new JsonReader("{\"" + WRAPPER_KEY + "\": " + text + "\n}");
            final BsonDocument wrapper = new BsonDocumentCodec().decode(reader, DecoderContext.builder().build());
            return wrapper.get(WRAPPER_KEY);
        } catch (JsonParseException | org.bson.BsonInvalidOperationException ex) {
            throw new ParseException(ex.getMessage() + " in: " + text.strip(), ex);
        }
    }

    /**
     * Reads text typed into a table cell: a value the shell would read, or else the plain text as
     * a string, so that words need no quotes.
     */
    public BsonValue parseCellValue(final String text) {
        try {
            return parseValue(text);
        } catch (ParseException ex) {
            return new BsonString(text == null ? "" : text);
        }
    }

    private static String describe(final BsonValue value) {
        return value.getBsonType().name().toLowerCase();
    }
}
