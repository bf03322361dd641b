// Stand-in for the platform's Excel-formula name node (kd.bos.formula.excel.CompoundId): a name, dotted or not.
package kd.bos.formula.excel;

public class CompoundId extends Expr {
    private final String[] names;

    public CompoundId(String[] names) {
        this.names = names;
    }

    /** The parts of the dotted name. */
    public String[] toStringArray() {
        return names;
    }
}
