package t3.utils.document;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Field names that cannot be imported under the current ConversionOptions, in four groups so the
 * import dialog can explain each.
 */
public class InvalidNamesException extends Exception {

    private final List<String> dollarNames;
    private final List<String> pathNames;
    private final List<String> invalidNames;
    private final Set<String> duplicatePaths;

    /**
     * @param dollarNames names starting with "$", and malformed paths when paths nest
     * @param pathNames dotted names while paths do not nest
     * @param invalidNames dotted names other than index paths while only indexes are detected
     * @param duplicatePaths repeated names and names that are also the prefix of another
     */
    public InvalidNamesException(final List<String> dollarNames, final List<String> pathNames,
                                 final List<String> invalidNames, final Set<String> duplicatePaths) {
        super(describe(dollarNames, pathNames, invalidNames, duplicatePaths));
        this.dollarNames = dollarNames;
        this.pathNames = pathNames;
        this.invalidNames = invalidNames;
        this.duplicatePaths = duplicatePaths;
    }

    public List<String> getDollarNames() {
        return this.dollarNames;
    }

    public List<String> getPathNames() {
        return this.pathNames;
    }

    public List<String> getInvalidNames() {
        return this.invalidNames;
    }

    public Set<String> getDuplicatePaths() {
        return this.duplicatePaths;
    }

    private static String describe(final List<String> dollarNames, final List<String> pathNames,
                                   final List<String> invalidNames, final Set<String> duplicatePaths) {
        final StringBuilder result = new StringBuilder("Invalid field names.");
        append(result, "Names starting with '$' or malformed paths", dollarNames);
        append(result, "Names containing '.'", pathNames);
        append(result, "Names with '.' not followed by an index", invalidNames);
        append(result, "Duplicate names or names that are also a path prefix", duplicatePaths);
        return result.toString();
    }

    private static void append(final StringBuilder text, final String title, final Collection<String> names) {
        if (!names.isEmpty()) {
            text.append('\n').append(title).append(": ").append(String.join(", ", names));
        }
    }
}
