// Stand-in for the platform's formula-function library (kd.bos.entity.function.FunctionTypes); the common functions: ROUND(number, digits).
package kd.bos.entity.function;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.FormulaEngine;

public class FunctionTypes {
    private final List<Object> functionGroups = new ArrayList<>();
    private final List<Object> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        // Registers ROUND alone and leaves the groups empty; the platform's common set holds many
        // more functions.
        types.functionTypes.add(new BOSUDFunction("ROUND",
                args -> FormulaEngine.number(args[0]).setScale(FormulaEngine.number(args[1]).intValue(), RoundingMode.HALF_UP)));
        return types;
    }

    public List<Object> getFunctionGroups() {
        return functionGroups;
    }

    /** The functions (BOSUDFunction). */
    public List<Object> getFunctionTypes() {
        return functionTypes;
    }
}
