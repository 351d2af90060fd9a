// Stand-in for the base tax module's BaseDataServiceImpl: the values need no base data here, so it does nothing.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class BaseDataServiceImpl implements BaseDataService {
    @Override
    public void queryBaseData(Map<String, String> values, List<Map<String, Object>> dynRowList, DeclareRequestModel request) {
    }
}
