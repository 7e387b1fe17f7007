package t3.utils.script.analysis.statements;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ExpressionStatement;

/**
 * One top-level statement of a script. Its expression is what an expression statement evaluates,
 * or the statement itself for any other kind.
 */
public class Statement {

    private final AstNode node;

    public Statement(AstNode node) {
        this.node = node;
    }

    public AstNode getExpression() {
        return node instanceof ExpressionStatement e ? e.getExpression() : node;
    }
}
