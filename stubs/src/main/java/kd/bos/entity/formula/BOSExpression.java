// Stand-in for the platform's expression (kd.bos.entity.formula.BOSExpression): parses an Excel-like formula or condition
// (names, dotted names, numbers, texts, + - * /, comparisons, AND/OR, brackets, function calls) into the kd.bos.formula.excel tree.
package kd.bos.entity.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Constant;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Paren;

public class BOSExpression {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|\"[^\"]*\"|'[^']*'|[A-Za-z_]\\w*|<>|!=|>=|<=|==|[-+*/()=<>,.])\\s*");

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Set<String> vars = new LinkedHashSet<>();
    private final Set<String> funcs = new LinkedHashSet<>();
    private final Expr expr;

    public BOSExpression(String text) {
        this.text = text;
        Matcher m = TOKEN.matcher(text);
        for (int at = 0; at < text.length(); at = m.end()) {
            if (!m.find(at) || m.start() != at) {
                throw error();
            }
            tokens.add(m.group(1));
        }
        expr = binary(0);
        if (pos < tokens.size()) {
            throw error();
        }
    }

    public Expr getExpr() {
        return expr;
    }

    /** The names the formula reads, dotted names as written. */
    public Set<String> getVars() {
        return vars;
    }

    /** The functions the formula calls, in capitals. */
    public Set<String> getFuncs() {
        return funcs;
    }

    /** Operators by precedence, loosest first. */
    private static final String[][] LEVELS = {{"OR"}, {"AND"}, {"=", "==", "<>", "!=", ">", ">=", "<", "<="}, {"+", "-"}, {"*", "/"}};

    private Expr binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        Expr left = binary(level + 1);
        for (String op = operator(level); op != null; op = operator(level)) {
            pos++;
            left = new BinaryExpr(op, left, binary(level + 1));
        }
        return left;
    }

    private String operator(int level) {
        String token = peek().toUpperCase();
        for (String op : LEVELS[level]) {
            if (op.equals(token)) {
                return op;
            }
        }
        return null;
    }

    private Expr unary() {
        String token = next();
        if ("-".equals(token)) {
            return new BinaryExpr("-", new Constant(BigDecimal.ZERO), unary());
        }
        if ("(".equals(token)) {
            Expr inner = binary(0);
            expect(")");
            return new Paren(inner);
        }
        if (Character.isDigit(token.charAt(0))) {
            return new Constant(new BigDecimal(token));
        }
        if (token.startsWith("\"") || token.startsWith("'")) {
            return new Constant(token.substring(1, token.length() - 1));
        }
        if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
            throw error();
        }
        if ("(".equals(peek())) {
            pos++;
            List<Expr> params = new ArrayList<>();
            while (!")".equals(peek())) {
                params.add(binary(0));
                if (",".equals(peek())) {
                    pos++;
                }
            }
            expect(")");
            funcs.add(token.toUpperCase());
            return new FunCall(token.toUpperCase(), params.toArray(new Expr[0]));
        }
        List<String> names = new ArrayList<>();
        names.add(token);
        while (".".equals(peek())) {
            pos++;
            names.add(next());
        }
        vars.add(String.join(".", names));
        return new CompoundId(names.toArray(new String[0]));
    }

    /** The next token, "" at the end. */
    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error();
        }
        return tokens.get(pos++);
    }

    private void expect(String token) {
        if (!token.equals(next())) {
            throw error();
        }
    }

    private KDBizException error() {
        return new KDBizException("公式" + text + "有误。");
    }
}
