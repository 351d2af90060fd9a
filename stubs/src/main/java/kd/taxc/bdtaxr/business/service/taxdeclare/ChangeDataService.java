// Stand-in for the base tax module's ChangeDataService: turns a declaration's stored values into shown values.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public interface ChangeDataService {
    Map<String, String> changeToShow(Map<String, String> values, DeclareResponseModel response, Map<String, EntityField> types, String scene);
}
