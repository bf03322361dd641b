// Stand-in for the platform's Excel-formula operation node (kd.bos.formula.excel.BinaryExpr): left operator right.
package kd.bos.formula.excel;

public class BinaryExpr extends Expr {
    private final String operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(String operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    /** + - * /, = == <> != > >= < <=, AND, OR. */
    public String getOperator() {
        return operator;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }
}
