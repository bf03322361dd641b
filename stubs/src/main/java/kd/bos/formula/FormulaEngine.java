// Stand-in for the platform's formula engine (kd.bos.formula.FormulaEngine): evaluates an Excel-formula tree with the variables given.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Constant;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {
    /** Names are looked up in ctx (a dotted name as written); a function must be among those given; blanks count as 0 in arithmetic. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> ctx, UDFunction[] functions) {
        if (expr instanceof Constant) {
            return ((Constant) expr).getValue();
        }
        if (expr instanceof Paren) {
            return execExcelFormula(((Paren) expr).getExpr(), ctx, functions);
        }
        if (expr instanceof CompoundId) {
            String name = String.join(".", ((CompoundId) expr).toStringArray());
            if (!ctx.containsKey(name)) {
                throw new KDBizException("公式中的变量" + name + "不存在。");
            }
            return ctx.get(name);
        }
        if (expr instanceof FunCall) {
            FunCall call = (FunCall) expr;
            for (UDFunction function : functions) {
                if (function.getName().equals(call.getName())) {
                    Object[] args = new Object[call.getParams().length];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = execExcelFormula(call.getParams()[i], ctx, functions);
                    }
                    return function.call(args);
                }
            }
            throw new KDBizException("公式中的函数" + call.getName() + "不存在。");
        }
        BinaryExpr binary = (BinaryExpr) expr;
        Object left = execExcelFormula(binary.getLeft(), ctx, functions);
        Object right = execExcelFormula(binary.getRight(), ctx, functions);
        switch (binary.getOperator()) {
            case "AND":
                return truth(left) && truth(right);
            case "OR":
                return truth(left) || truth(right);
            case "+":
                return number(left).add(number(right));
            case "-":
                return number(left).subtract(number(right));
            case "*":
                return number(left).multiply(number(right));
            case "/":
                return number(left).divide(number(right), MathContext.DECIMAL64);
            default:
                return compare(binary.getOperator(), left, right);
        }
    }

    /** A value as a number: null is 0, true 1, a text is read as a number. */
    public static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : number(value).signum() != 0;
    }

    /** Numbers compare as numbers, anything else as text (null as ""). */
    private static boolean compare(String operator, Object left, Object right) {
        int c = left instanceof Number || right instanceof Number ? number(left).compareTo(number(right))
                : String.valueOf(left == null ? "" : left).compareTo(String.valueOf(right == null ? "" : right));
        switch (operator) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case "<>":
            case "!=":
                return c != 0;
            default:
                return c == 0;
        }
    }
}
