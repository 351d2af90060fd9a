// Stand-in for the base tax module's licence check of an org: no org holds a licence here, so it always refuses.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

public class LicenseCheckServiceHelper {
    public static void checkOrgAuth(IDataModel model, IFormView view) {
        Object org = model.getValue("org");
        String name = org instanceof DynamicObject ? ((DynamicObject) org).getString("name") : null;
        throw new KDBizException(name == null ? "当前组织没有本应用的许可，无法使用。" : "组织“" + name + "”没有本应用的许可，无法使用。");
    }
}
