// Stand-in for the base tax module's BaseDataService: fills base-data values of a declaration.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface BaseDataService {
    void queryBaseData(Map<String, String> values, List<Map<String, Object>> dynRowList, DeclareRequestModel request);
}
