// Stand-in for the platform's convert-rule formula (kd.bos.entity.botp.CRFormula), kept as JSON {"expression": "..."}.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
