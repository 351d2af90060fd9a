// Stand-in for the base tax module's declaration report helper: the template's field types are not modelled, so none.
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DeclareReportHelpService {
    public static Map<String, EntityField> getEntityFieldsByMetadata(DeclareRequestModel request, List<Map<String, Object>> dynRowList) {
        return new HashMap<>();
    }
}
