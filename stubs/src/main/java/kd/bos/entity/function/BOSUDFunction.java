// Stand-in for the platform's formula function (kd.bos.entity.function.BOSUDFunction): a named function of its arguments.
package kd.bos.entity.function;

import java.util.function.Function;

import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.formula.excel.UDFunction;

public class BOSUDFunction implements UDFunction {
    private final String name;
    private final Function<Object[], Object> body;

    BOSUDFunction(String name, Function<Object[], Object> body) {
        this.name = name;
        this.body = body;
    }

    /** The function for an expression's context (these functions read only their arguments). */
    public BOSUDFunction getInstance(BOSExpressionContext ctx) {
        return this;
    }

    public String getName() {
        return name;
    }

    public Object call(Object[] params) {
        return body.apply(params);
    }
}
