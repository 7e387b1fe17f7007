package t3.utils.script.syntax.parser;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;

/**
 * Parses mongo shell code, which is JavaScript, with Rhino's parser.
 */
public class ScriptParser {

    private final String code;

    public ScriptParser(String code) {
        this.code = code;
    }

    /**
     * Throws Rhino's EvaluatorException on a syntax error.
     */
    public ParsedScript parseScript() {
        CompilerEnvirons environment = new CompilerEnvirons();
        environment.setLanguageVersion(Context.VERSION_ES6);
        AstRoot root = new Parser(environment).parse(code, "script", 1);
        List<AstNode> statements = new ArrayList<>();
        for (Node node : root) statements.add((AstNode) node);
        return new ParsedScript(code, statements);
    }

    /**
     * The code and its top-level statements in order.
     */
    public record ParsedScript(String code, List<AstNode> statements) {

        public List<AstNode> getStatements() {
            return statements;
        }
    }
}
