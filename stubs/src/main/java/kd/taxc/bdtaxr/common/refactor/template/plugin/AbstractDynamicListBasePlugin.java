// Stand-in for the base tax module's AbstractDynamicListBasePlugin: a plug-in the declaration engine asks for the rows of a dynamic list.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
