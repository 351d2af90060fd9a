// Stand-in for the base tax module's TaxDeclareDataServiceImpl: the stored declaration's header values as text, keyed tcetr_declare_main#<field>.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public class TaxDeclareDataServiceImpl implements TaxDeclareDataService {
    private static final String ENTITY = "tcetr_declare_main";

    @Override
    public DeclareResponseModel queryData(DeclareRequestModel request) {
        Map<String, String> data = new HashMap<>();
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(request.getId(), ENTITY);
        if (declare != null) {
            declare.getValues().forEach((field, value) -> {
                if (value != null && !(value instanceof DynamicObjectCollection)) {
                    data.put(ENTITY + "#" + field, declare.getString(field));
                }
            });
        }
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        response.setDynRowList(new ArrayList<>());
        return response;
    }
}
