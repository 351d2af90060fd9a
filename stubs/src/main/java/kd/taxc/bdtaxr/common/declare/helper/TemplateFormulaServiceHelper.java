// Stand-in for the base tax module's TemplateFormulaServiceHelper: templates carry no metadata here.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

public class TemplateFormulaServiceHelper {
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        return new HashMap<>();
    }
}
