// Stand-in for the platform's Excel-formula syntax tree (kd.bos.formula.excel.Expr): the base of its nodes.
package kd.bos.formula.excel;

public abstract class Expr {
}
