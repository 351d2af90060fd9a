// Stand-in for the base tax module's TaxDeclareDataService: reads a declaration's data.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public interface TaxDeclareDataService {
    DeclareResponseModel queryData(DeclareRequestModel request);
}
