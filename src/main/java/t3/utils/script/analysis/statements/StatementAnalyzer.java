package t3.utils.script.analysis.statements;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.EmptyStatement;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;

/**
 * Recognises the shell commands an AI answer may hold: db.coll.find(...) with cursor methods
 * after it, and db.coll.aggregate([...]); db.getCollection("coll") stands for db.coll.
 */
public final class StatementAnalyzer {

    /** Cursor methods that may follow find. */
    static final Set<String> CURSOR_METHODS = Set.of("sort", "skip", "limit", "projection", "pretty", "toArray");

    private StatementAnalyzer() {
    }

    /**
     * The statements of a parsed script, empty statements (stray semicolons) left out.
     */
    public static List<Statement> analyze(List statements) {
        return ((List<AstNode>) statements).stream().filter(s -> !(s instanceof EmptyStatement)).map(Statement::new).toList();
    }

    public static boolean isFindQuery(AstNode expression) {
        return findCall(expression) != null;
    }

    public static boolean isAggregation(AstNode expression) {
        FunctionCall call = collectionCall(expression, "aggregate");
        return call != null && (call.getArguments().isEmpty() || call.getArguments().get(0) instanceof ArrayLiteral);
    }

    /**
     * The find call under the cursor methods, or null when the expression is no find query.
     */
    public static FunctionCall findCall(AstNode expression) {
        AstNode node = expression;
        while (node instanceof FunctionCall call && call.getTarget() instanceof PropertyGet get
                && CURSOR_METHODS.contains(get.getProperty().getIdentifier())) {
            node = get.getTarget();
        }
        return collectionCall(node, "find");
    }

    /**
     * The cursor method calls above the find call, innermost first.
     */
    public static List<FunctionCall> cursorCalls(AstNode expression) {
        LinkedList<FunctionCall> calls = new LinkedList<>();
        AstNode node = expression;
        while (node instanceof FunctionCall call && call.getTarget() instanceof PropertyGet get
                && CURSOR_METHODS.contains(get.getProperty().getIdentifier())) {
            calls.addFirst(call);
            node = get.getTarget();
        }
        return calls;
    }

    /**
     * The collection a db.coll.method(...) call works on, or null.
     */
    public static String collectionName(FunctionCall call) {
        AstNode collection = ((PropertyGet) call.getTarget()).getTarget();
        if (collection instanceof PropertyGet get && isDb(get.getTarget())) {
            return get.getProperty().getIdentifier();
        }
        if (collection instanceof FunctionCall getCollection && getCollection.getTarget() instanceof PropertyGet get
                && isDb(get.getTarget()) && "getCollection".equals(get.getProperty().getIdentifier())
                && getCollection.getArguments().size() == 1
                && getCollection.getArguments().get(0) instanceof StringLiteral name) {
            return name.getValue();
        }
        return null;
    }

    private static FunctionCall collectionCall(AstNode node, String method) {
        if (node instanceof FunctionCall call && call.getTarget() instanceof PropertyGet get
                && method.equals(get.getProperty().getIdentifier()) && collectionName(call) != null) {
            return call;
        }
        return null;
    }

    private static boolean isDb(AstNode node) {
        return node instanceof Name name && "db".equals(name.getIdentifier());
    }
}
