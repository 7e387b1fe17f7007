/*
 * Turns shell code into a structured query. The code is parsed with Rhino through ScriptParser,
 * empty statements are dropped, and exactly one statement must remain. For a find, the cursor
 * methods chained after it are applied in order. The filter and the pipeline stay as text cut from
 * the original code using node offsets, while the projection and sort are turned into documents by
 * QueryParser.
 */
package t3.utils.parse;

import java.util.List;

import org.bson.BsonDocument;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.PropertyGet;

import t3.utils.bson.query.parser.QueryParser;
import t3.utils.query.model.ParsedQuery;
import t3.utils.script.analysis.statements.Statement;
import t3.utils.script.analysis.statements.StatementAnalyzer;
import t3.utils.script.syntax.parser.ScriptParser;

/**
 * Reads a find query written as shell code, e.g.
 * db.orders.find({total: {$gt: 100}}, {total: 1}).sort({total: -1}).skip(5).limit(10).
 */
public final class QueryCodeParser {

    private QueryCodeParser() {
    }

    /**
     * Null when the code is not one find query; throws ParseException when a projection or sort
     * is no document, and Rhino's EvaluatorException on a syntax error.
     */
    public static ParsedQuery parseFindQuery(String code) throws ParseException {
        ScriptParser.ParsedScript script = new ScriptParser(code).parseScript();
        List<Statement> statements = StatementAnalyzer.analyze(script.getStatements());
        // Code with more than one statement, such as "db.a.find(); db.b.find()", gives null.
        if (statements.size() != 1) return null;
        AstNode expression = statements.get(0).getExpression();
        FunctionCall find = StatementAnalyzer.findCall(expression);
        if (find == null) return null;
        List<AstNode> args = find.getArguments();
        QueryParser parser = new QueryParser();
        // The filter stays as the text written; a find with no arguments gets "{}".
        String filter = args.isEmpty() ? "{}" : source(code, args.get(0));
        BsonDocument projection = args.size() > 1 ? parser.parse(source(code, args.get(1)), false) : null;
        BsonDocument sort = null;
        int skip = 0;
        int limit = 0;
        // Calls come innermost first, so a later call overrides an earlier one:
        // sort({a:1}).sort({b:1}) ends with {b:1}, and projection(...) replaces find's second
        // argument.
        for (FunctionCall call : StatementAnalyzer.cursorCalls(expression)) {
            // The cast holds because cursorCalls only collects calls whose target is a property
            // access.
            String method = ((PropertyGet) call.getTarget()).getProperty().getIdentifier();
            AstNode arg = call.getArguments().isEmpty() ? null : call.getArguments().get(0);
            switch (method) {
                // A sort() with no argument clears any earlier sort.
                case "sort" -> sort = arg == null ? null : parser.parse(source(code, arg), false);
                case "projection" -> projection = arg == null ? null : parser.parse(source(code, arg), false);
                case "skip" -> skip = number(arg);
                case "limit" -> limit = number(arg);
                // Methods such as pretty and toArray do not change the query.
                default -> { }
            }
        }
        return new ParsedQuery(StatementAnalyzer.collectionName(find), filter, projection, sort, skip, limit);
    }

    /**
     * The pipeline array of db.coll.aggregate([...]), or the code itself when it is one array;
     * null otherwise.
     */
    public static String parseAggregationPipeline(String code) {
        List<Statement> statements = StatementAnalyzer.analyze(new ScriptParser(code).parseScript().getStatements());
        if (statements.size() != 1) return null;
        AstNode expression = statements.get(0).getExpression();
        // A bare array is taken as the pipeline text itself.
        if (expression instanceof ArrayLiteral) return source(code, expression);
        if (!StatementAnalyzer.isAggregation(expression)) return null;
        List<AstNode> args = ((FunctionCall) expression).getArguments();
        // isAggregation has already ensured that the first argument, if any, is an array;
        // aggregate() with no arguments gives "[]".
        return args.isEmpty() ? "[]" : source(code, args.get(0));
    }

    private static String source(String code, AstNode node) {
        // Offsets refer to the same string that was parsed. For example, in "db.c.find({a:1})" the
        // argument starts at 10 with length 5, so substring(10, 15) is "{a:1}".
        int start = node.getAbsolutePosition();
        return code.substring(start, start + node.getLength());
    }

    private static int number(AstNode node) {
        // Anything other than a number literal, such as a variable, gives 0, which ParsedQuery
        // treats as not given; the double is truncated, so limit(2.9) gives 2.
        return node instanceof NumberLiteral n ? (int) n.getNumber() : 0;
    }
}
