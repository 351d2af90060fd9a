// Stand-in for the base tax module's CacheFormulaService: templates carry no formulas here.
package kd.taxc.bdtaxr.common.refactor.formula.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class CacheFormulaService {
    public static Map<String, FormulaVo> getCellTypeFormulas(Long templateId, List<Map<String, Object>> dynRowList) {
        return new HashMap<>();
    }
}
