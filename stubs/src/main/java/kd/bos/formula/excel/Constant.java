// Stand-in for the platform's Excel-formula constant nodes (kd.bos.formula.excel): a number (BigDecimal) or a text.
package kd.bos.formula.excel;

public class Constant extends Expr {
    private final Object value;

    public Constant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
