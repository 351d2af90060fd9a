// Stand-in for the base tax module's TemplateTypeConstant: the names of this app's declaration types.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TemplateTypeConstant {
    private static final Map<String, String> NSRTYPE = new HashMap<>();

    static {
        NSRTYPE.put("drawback", "外贸企业出口退税");
        NSRTYPE.put("etrscsum", "生产企业出口退税");
    }

    public static Map<String, String> getNsrtypemap() {
        return NSRTYPE;
    }
}
