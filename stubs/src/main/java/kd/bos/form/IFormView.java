// Stand-in for the platform's form view: what a plug-in asks of the page it runs in (the host's FormView implements it).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, CloseCallBack callBack, Map<Integer, String> buttonNames);

    void showOperationResult(OperationResult result);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operationKey);
}
