// Stand-in for the base tax module's FormulaVo: a cell's formula of a declaration template (none are modelled).
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {
}
