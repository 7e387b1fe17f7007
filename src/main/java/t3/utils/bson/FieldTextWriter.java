/*
 * Produces the text the user sees and searches for field values. write gives a node's display
 * text, and format gives one value in shell syntax. Both end in append, which picks the shell form
 * from the value's Java type and recurses into maps and lists. writeGroup does the same walk over
 * a node tree, so a document node and a Map holding the same data print alike. appendString quotes
 * and escapes names and strings wherever they appear.
 */
package t3.utils.bson;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.bson.BsonTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

import t3.utils.document.DiffArray;
import t3.utils.document.DocumentGroup;
import t3.utils.document.FieldNode;

/**
 * Renders field values as text in MongoDB shell syntax, e.g. NumberLong(5) or
 * ObjectId("...").
 */
public class FieldTextWriter {

    /**
     * The text of a node as a user reads and searches it: a string value as it is, any other
     * value in shell syntax, and a document or array with all its fields.
     */
    public String write(final FieldNode node) {
        // Documents and arrays are walked as node trees rather than through their stored value.
        if (node instanceof DocumentGroup) {
            final StringBuilder text = new StringBuilder();
            writeGroup((DocumentGroup) node, text);
            return text.toString();
        }
        final Object value = node.getValue();
        // Only a bare string value skips quoting; anything else, including null, goes through
        // format.
        return value instanceof String ? (String) value : format(value);
    }

    /**
     * One value in shell syntax; strings are quoted, so the id "42" and the number 42 read
     * apart.
     */
    public String format(final Object value) {
        final StringBuilder text = new StringBuilder();
        append(value, text);
        return text.toString();
    }

    /**
     * For a document with a=1 and b=[2] the output is { "a": 1, "b": [ 2 ] }; array elements print
     * without their index names.
     */
    private void writeGroup(final DocumentGroup group, final StringBuilder text) {
        final boolean array = group instanceof DiffArray;
        text.append(array ? "[" : "{");
        // The first child is preceded by a space and each later one by ", ", so an empty group
        // prints "{ }" or "[ ]".
        String separator = " ";
        for (FieldNode child : group.getChildren()) {
            text.append(separator);
            separator = ", ";
            if (!array) {
                appendString(child.getName(), text);
                text.append(": ");
            }
            // Nested groups recurse through the node tree; leaves print their value through
            // append.
            if (child instanceof DocumentGroup) {
                writeGroup((DocumentGroup) child, text);
            } else {
                append(child.getValue(), text);
            }
        }
        text.append(array ? " ]" : " }");
    }

    private void append(final Object value, final StringBuilder text) {
        if (value == null) {
            text.append("null");
        } else if (value instanceof String) {
            appendString((String) value, text);
        } else if (value instanceof Long) {
            text.append("NumberLong(").append(value).append(')');
        } else if (value instanceof Decimal128) {
            text.append("NumberDecimal(\"").append(value).append("\")");
        } else if (value instanceof ObjectId) {
            text.append("ObjectId(\"").append(((ObjectId) value).toHexString()).append("\")");
        } else if (value instanceof Date) {
            // A new formatter is made per value, since SimpleDateFormat must not be shared across
            // threads. UTC with a literal Z gives, for epoch 0,
            // ISODate("1970-01-01T00:00:00.000Z").
            final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            text.append("ISODate(\"").append(iso.format((Date) value)).append("\")");
        } else if (value instanceof Pattern) {
            appendPattern((Pattern) value, text);
        } else if (value instanceof byte[]) {
            // A bare byte array carries no subtype, so it is written as subtype 0.
            text.append("BinData(0, \"").append(Base64.getEncoder().encodeToString((byte[]) value)).append("\")");
        } else if (value instanceof Binary) {
            final Binary binary = (Binary) value;
            // Binary keeps its subtype, so bytes 1, 2, 3 with subtype 4 print BinData(4, "AQID").
            text.append("BinData(").append(binary.getType()).append(", \"")
                .append(Base64.getEncoder().encodeToString(binary.getData())).append("\")");
        } else if (value instanceof BsonTimestamp) {
            final BsonTimestamp timestamp = (BsonTimestamp) value;
            // Seconds come first, then the increment, e.g. Timestamp(10, 1).
            text.append("Timestamp(").append(timestamp.getTime()).append(", ").append(timestamp.getInc()).append(')');
        } else if (value instanceof Code) {
            text.append("Code(");
            appendString(((Code) value).getCode(), text);
            text.append(')');
        } else if (value instanceof MinKey) {
            text.append("MinKey()");
        } else if (value instanceof MaxKey) {
            text.append("MaxKey()");
        } else if (value instanceof Map) {
            // Maps, Documents included, print as { "key": value }, with keys quoted like strings.
            text.append('{');
            String separator = " ";
            for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
                text.append(separator);
                separator = ", ";
                appendString(String.valueOf(entry.getKey()), text);
                text.append(": ");
                append(entry.getValue(), text);
            }
            text.append(" }");
        } else if (value instanceof List) {
            text.append('[');
            String separator = " ";
            for (Object element : (List) value) {
                text.append(separator);
                separator = ", ";
                append(element, text);
            }
            text.append(" ]");
        } else {
            // Integer, Double, Boolean and other unlisted types print through toString, so 5
            // prints 5 and 5.5 prints 5.5.
            text.append(value);
        }
    }

    /**
     * Java flags become shell letters: CASE_INSENSITIVE and MULTILINE on "^a" give /^a/im. Flags
     * outside these four are not written.
     */
    private static void appendPattern(final Pattern pattern, final StringBuilder text) {
        text.append('/').append(pattern.pattern()).append('/');
        final int flags = pattern.flags();
        if ((flags & Pattern.CASE_INSENSITIVE) != 0) text.append('i');
        if ((flags & Pattern.MULTILINE) != 0) text.append('m');
        if ((flags & Pattern.DOTALL) != 0) text.append('s');
        if ((flags & Pattern.COMMENTS) != 0) text.append('x');
    }

    private static void appendString(final String value, final StringBuilder text) {
        text.append('"');
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"':  text.append("\\\""); break;
                case '\\': text.append("\\\\"); break;
                case '\n': text.append("\\n"); break;
                case '\r': text.append("\\r"); break;
                case '\t': text.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        text.append(String.format("\\u%04x", (int) c));
                    } else {
                        text.append(c);
                    }
            }
        }
        text.append('"');
    }
}
