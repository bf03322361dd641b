// Stand-in for the platform's Excel-formula function (kd.bos.formula.excel.UDFunction): a name and what a call of it gives.
package kd.bos.formula.excel;

public interface UDFunction {
    String getName();

    Object call(Object[] params);
}
