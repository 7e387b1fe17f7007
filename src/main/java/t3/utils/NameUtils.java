/*
 * Validates database, collection and field names against MongoDB's rules. Each check collects
 * every problem it finds rather than stopping at the first. The exception is a null or empty name,
 * which gives a single message, and then nothing else is checked. The where argument of the field
 * check only feeds the messages.
 */
package t3.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * MongoDB naming rules. Each check returns the problems found, as messages for the user; an empty
 * collection means the name is fine.
 */
public class NameUtils {
    /**
     * Characters a database name may not contain; the NUL character is checked separately.
     */
    private static final String INVALID_DATABASE_CHARACTERS = "/\\. \"$*<>:|?";

    private NameUtils() {}

    public static Collection<String> checkDatabaseName(String name) {
        List<String> issues = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            issues.add("The database name is empty.");
            return issues;
        }
        // One message per offending character, so "a b.c" yields two, one for the space and one
        // for the dot; a repeated character repeats its message.
        for (char c : name.toCharArray())
            if (INVALID_DATABASE_CHARACTERS.indexOf(c) >= 0 || c == 0)
                issues.add(String.format("Database name '%s' contains the invalid character '%s'.", name, c));
        // The length counts UTF-16 chars, so a 64-char name gets this message along with any
        // character messages.
        if (name.length() > 63)
            issues.add(String.format("Database name '%s' is longer than 63 characters.", name));
        return issues;
    }

    public static Collection<String> checkCollectionName(String name) {
        List<String> issues = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            issues.add("The collection name is empty.");
            return issues;
        }
        if (name.contains("$"))
            issues.add(String.format("Collection name '%s' contains '$'.", name));
        // indexOf(0) looks for the char with code zero, not the digit '0'.
        if (name.indexOf(0) >= 0)
            issues.add(String.format("Collection name '%s' contains a null character.", name));
        // Only the prefix counts: "mysystem.x" passes, "system.x" fails.
        if (name.startsWith("system."))
            issues.add(String.format("Collection name '%s' starts with 'system.', which is reserved.", name));
        return issues;
    }

    /**
     * @param where says where the field is, for the message, e.g. "(orders) collection"
     */
    public static Collection<String> checkFieldName(String name, String where) {
        List<String> issues = new ArrayList<>();
        if (name == null || name.isEmpty()) {
            issues.add(String.format("A field name in %s is empty.", where));
            return issues;
        }
        // Only a leading $ is reported, so "a$b" passes, while a dot anywhere in the name fails.
        if (name.startsWith("$"))
            issues.add(String.format("Field name '%s' in %s starts with '$'.", name, where));
        if (name.contains("."))
            issues.add(String.format("Field name '%s' in %s contains '.'.", name, where));
        return issues;
    }
}
