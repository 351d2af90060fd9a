/*
 * Runs the lookup through CktsDraftService.queryOneByBillno, then builds a BillShowParameter for
 * tcetr_ckts_dgdj with the draft's id and shows it from the clicked view.
 */
package kd.taxc.tcetr.business.draft.task;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormClickHandler;
import kd.taxc.tcetr.business.draft.CktsDraftService;

/**
 * Clicking a finished draft-generation job opens its draft (billno = the job id) for editing.
 */
public class CktsCalcTaskClick implements JobFormClickHandler {

    @Override
    public void click(IFormView view, TaskInfo task) {
        DynamicObject draft = new CktsDraftService().queryOneByBillno(task.getJobId());
        // No draft carries this billno, so the click opens nothing and raises no error.
        if (draft == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcetr_ckts_dgdj");
        parameter.setPkId(draft.getLong("id"));
        // Both the form status and the bill status are set to EDIT for the draft to open editable.
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
