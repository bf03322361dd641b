// Stand-in for the platform's expression context (kd.bos.entity.formula.BOSExpressionContext): the row data model functions may read
// (the stand-in's functions read only their arguments).
package kd.bos.entity.formula;

public class BOSExpressionContext {
    public BOSExpressionContext(Object rowDataModel) {
    }
}
