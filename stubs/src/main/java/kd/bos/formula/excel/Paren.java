// Stand-in for the platform's Excel-formula bracket node (kd.bos.formula.excel.Paren).
package kd.bos.formula.excel;

public class Paren extends Expr {
    private final Expr expr;

    public Paren(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }
}
