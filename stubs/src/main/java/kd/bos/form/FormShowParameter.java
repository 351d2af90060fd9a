// Stand-in for the platform's FormShowParameter: which form to show, how, with which custom params and status.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private String appId = "tcetr";
    private String caption;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
