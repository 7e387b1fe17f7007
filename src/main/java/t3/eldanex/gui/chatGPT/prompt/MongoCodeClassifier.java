package t3.eldanex.gui.chatGPT.prompt;

import org.pmw.tinylog.Logger;

/**
 * Classifies a MongoDB code snippet as a simple find query, an aggregation pipeline
 * or a generic script, and extracts the collection name it targets.
 *
 * @see QueryType
 */
class MongoCodeClassifier {
    private MongoCodeClassifier() {}

    /**
     * Determines the query type of the given code text by parsing it.
     *
     * <ol>
     *   <li>Blank or missing code → {@link QueryType#SCRIPT}</li>
     *   <li>Parse fails, or the code is not exactly one statement → {@link QueryType#SCRIPT}</li>
     *   <li>Otherwise the statement is checked for a find query, then for an aggregation</li>
     * </ol>
     *
     * @param promptText the code to classify
     * @return the detected query type, or {@link QueryType#SCRIPT} if unrecognized or unparseable
     */
    static QueryType classify(PromptText promptText) {
        // Null is checked before value() is called. Blank code is SCRIPT without parsing.
        if (promptText == null || promptText.value().isBlank()) {
            return QueryType.SCRIPT;
        }

        try {
            var parser =
                new t3.utils.script.syntax.parser.ScriptParser(
                    promptText.value());

            var tree = parser.parseScript();

            var statements = t3.utils.script.analysis.statements.StatementAnalyzer.analyze(
                tree.getStatements());

            // Zero statements or more than one, such as two find calls in a row, count as SCRIPT.
            if (statements.size() != 1) {
                return QueryType.SCRIPT;
            }

            var primary = statements.get(0).getExpression();

            // Find is tested before aggregation, so a statement matching both is FIND_QUERY.
            if (t3.utils.script.analysis.statements.StatementAnalyzer.isFindQuery(primary)) {
                return QueryType.FIND_QUERY;
            }

            if (t3.utils.script.analysis.statements.StatementAnalyzer.isAggregation(primary)) {
                return QueryType.AGGREGATION;
            }

            // Parsed but neither find query nor aggregation pipeline → script
            return QueryType.SCRIPT;
        } catch (Exception e) {
            Logger.debug(
                "MongoCodeClassifier: parse validation failed, " +
                    "falling back to SCRIPT: {}",
                e.getMessage());
            return QueryType.SCRIPT;
        }
    }

    /**
     * Group 1 holds the quoted name from getCollection("x") and group 2 the bare identifier from
     * db.x.
     */
    private static final java.util.regex.Pattern DB_CALL_PATTERN =
        java.util.regex.Pattern.compile(
            "db\\s*\\.\\s*(?:getCollection\\s*\\(\\s*[\"']([^\"']+)[\"']\\s*\\)|(\\w+))",
            java.util.regex.Pattern.DOTALL);

    /**
     * Extracts a collection name from the given code text.
     *
     * <p>For {@link QueryType#FIND_QUERY}, the code is first parsed as a find query and
     * its collection name is returned.</p>
     *
     * <p>Otherwise, or when that yields nothing, a best-effort regex match for
     * {@code db.<name>} or {@code db.getCollection("<name>")} is used.</p>
     *
     * @param promptText the code to extract a collection name from
     * @param type the detected query type
     * @return the collection name, or {@code null} if not found
     */
    static String extractCollectionName(PromptText promptText, QueryType type) {
        // promptText must not be null here, since value() is called without a check.
        if (type == QueryType.FIND_QUERY) {
            var name = parseFindCollection(
                promptText);

            if (name != null) {
                return name;
            }
        }

        var matcher =
            DB_CALL_PATTERN.matcher(
                promptText.value());

        // Only the first match counts. For example, "db.orders.find()" gives "orders" and
        // "db.getCollection('a b')" gives "a b".
        if (matcher.find()) {
            return matcher.group(1) != null
                ? matcher.group(1)
                : matcher.group(2);
        }

        return null;
    }

    private static String parseFindCollection(PromptText promptText) {
        try {
            var parsed =
                t3.utils.parse.QueryCodeParser.parseFindQuery(
                    promptText.value());

            // Errors are logged at warn level and give null, so the caller falls back to the
            // regex.
            return parsed != null ? parsed.getCollectionName() : null;
        } catch (Exception e) {
            Logger.warn("MongoCodeClassifier: could not parse find query for " +
                    "collection name: {}",
                e.getMessage());
            return null;
        }
    }

}
