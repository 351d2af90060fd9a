// Stand-in for the base tax module's PageShowCommon: shows a form or bill with custom params, calling the plug-in back (action id: the form id) when it closes.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PageShowCommon {
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, AbstractFormPlugin plugin) {
        show(new FormShowParameter(), showType, formId, view, customParams, plugin);
    }

    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> customParams,
                                OperationStatus status, AbstractFormPlugin plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.setBillStatus(BillOperationStatus.valueOf(status.name()));
        show(parameter, showType, formId, view, customParams, plugin);
    }

    private static void show(FormShowParameter parameter, ShowType showType, String formId, IFormView view, Map<String, Object> customParams,
                             AbstractFormPlugin plugin) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        Object caption = parameter.getCustomParam("customCaption");
        if (caption != null) {
            parameter.setCaption(caption.toString());
        }
        view.showForm(parameter);
    }
}
