// Stand-in for the base tax module's BussinessParamsVo: the parameters the declaration engine passes a dynamic-list plug-in.
package kd.taxc.bdtaxr.common.vo;

import java.util.HashMap;
import java.util.Map;

public class BussinessParamsVo {
    private Map<String, Object> extendParams = new HashMap<>();

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
