// Stand-in for a person at the platform's pages (the host driver): opens forms and lists, picks F7 values, clicks, selects rows, runs operations and tasks; for tests and the example.
package kd.bos.host;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.InMemoryStore;

public final class HostDriver {
    private HostDriver() {
    }

    /** Empties the store. */
    public static void reset() {
        InMemoryStore.clear();
    }

    /** Opens a form or bill: new when pk is null, else the stored one in EDIT. */
    public static FormView open(String formId, Map<String, Object> customParams, Object pk) {
        return open(formId, customParams, pk, false);
    }

    /** The same, behind the licence checks: without preOpenForm and beforeBindData. */
    public static FormView openBehindLicence(String formId, Map<String, Object> customParams, Object pk) {
        return open(formId, customParams, pk, true);
    }

    private static FormView open(String formId, Map<String, Object> customParams, Object pk, boolean behindLicence) {
        BillShowParameter param = new BillShowParameter();
        param.setCustomParams(customParams);
        if (pk != null) {
            param.setPkId(pk);
            param.setStatus(OperationStatus.EDIT);
            param.setBillStatus(BillOperationStatus.EDIT);
        }
        FormView view = new FormView(formId, param, null, behindLicence);
        view.open();
        return view;
    }

    /** Opens the list of a bill form. */
    public static ListView openList(String billFormId, Map<String, Object> customParams) {
        return openList(billFormId, customParams, false);
    }

    public static ListView openListBehindLicence(String billFormId, Map<String, Object> customParams) {
        return openList(billFormId, customParams, true);
    }

    private static ListView openList(String billFormId, Map<String, Object> customParams, boolean behindLicence) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(billFormId);
        param.setCustomParams(customParams);
        ListView view = new ListView(billFormId, param, null, behindLicence);
        view.open();
        return view;
    }

    /** Picks the stored row pk in the F7 of a reference field (pk null clears it); a row the F7 filters exclude is refused. */
    public static void pickF7(FormView view, String key, Object pk, int row) {
        BasedataEdit edit = view.getControl(key);
        if (pk != null) {
            BeforeF7SelectEvent before = new BeforeF7SelectEvent();
            edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(before));
            String entity = DataModel.refEntity(view.getModel().getDataEntity().getDynamicObjectType(), key);
            DynamicObject picked = InMemoryStore.load(entity, pk);
            if (picked == null || !before.getCustomQFilters().stream().allMatch(f -> f.test(picked::get))) {
                throw new KDBizException(entity + " " + pk + " cannot be picked in " + key);
            }
        }
        view.getModel().setValue(key, pk, row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(pk == null ? null : new ListSelectedRow(InMemoryStore.key(pk)), null);
        edit.getAfterF7SelectListeners().forEach(l -> l.afterF7Select(after));
    }

    /** Clicks a control (a button, a tab...): its plug-ins' click event, the control as source. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        view.fire(p -> p.click(new EventObject(control)));
    }

    public static void selectGridRows(FormView view, String entryKey, int... rows) {
        view.<EntryGrid>getControl(entryKey).setSelectRows(rows);
    }

    public static void selectListRows(ListView view, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(InMemoryStore.key(pk)));
        }
        view.getBillList().setSelectedRows(rows);
    }

    /** Clicks the link of a list row. */
    public static void clickHyperLink(ListView view, Object pk) {
        view.hyperLinkClick(InMemoryStore.key(pk));
    }

    /** Invokes an operation with option variables (name, value, name, value...); null when a plug-in cancels it. */
    public static OperationResult invoke(FormView view, String operationKey, String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i + 1 < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return view.invokeOperation(operationKey, option);
    }

    /** Closes a shown form with the data it returns to its parent. */
    public static void close(FormView view, Object returnData) {
        view.returnDataToParent(returnData);
        view.close();
    }

    /** Closes a shown form that was only recorded (no project metadata): its close callback gets the data. */
    public static void close(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
    }

    /** Runs a task as the scheduler does; read what it fed back from the task. */
    public static <T extends AbstractTask> T runTask(Class<T> taskClass, Map<String, Object> params) {
        T task = FormView.newInstance(taskClass.getName());
        task.execute(RequestContext.get(), params);
        return task;
    }

    /** Clicks the last job the view dispatched. */
    public static void clickJob(FormView view) {
        List<JobForm> jobs = view.getRecords("job");
        jobs.get(jobs.size() - 1).click();
    }
}
