// Stand-in for the base tax module's ChangeDataServiceImpl: the values are shown as they are stored.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.Map;

import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class ChangeDataServiceImpl implements ChangeDataService {
    @Override
    public Map<String, String> changeToShow(Map<String, String> values, DeclareResponseModel response, Map<String, EntityField> types, String scene) {
        return values;
    }
}
