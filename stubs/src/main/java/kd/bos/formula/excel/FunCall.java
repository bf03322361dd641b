// Stand-in for the platform's Excel-formula function-call node (kd.bos.formula.excel.FunCall).
package kd.bos.formula.excel;

public class FunCall extends Expr {
    private final String name;
    private final Expr[] params;

    public FunCall(String name, Expr[] params) {
        this.name = name;
        this.params = params;
    }

    /** The function's name, in capitals. */
    public String getName() {
        return name;
    }

    public Expr[] getParams() {
        return params;
    }
}
