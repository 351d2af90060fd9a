// Stand-in for the platform's form view: opens a form from the project's metadata (model, plug-ins, events in the platform's order), runs its operations and records what it is asked to show.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final AtomicLong NEXT_BILLNO = new AtomicLong();
    protected final String formId;
    protected final MainEntityType type;
    protected final FormShowParameter param;
    protected final boolean behindLicence;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormView parent;
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> records = new HashMap<>();
    private final Map<String, Object> states = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private DataModel model;
    private Object returnData;

    /** behindLicence: opened without preOpenForm and beforeBindData (the licence checks), as its children are. */
    public FormView(String formId, FormShowParameter param, FormView parent, boolean behindLicence) {
        this.formId = formId;
        this.type = EntityMetadataCache.getDataEntityType(formId);
        this.param = param;
        this.parent = parent;
        this.behindLicence = behindLicence;
        param.setFormId(param.getFormId() == null ? formId : param.getFormId());
    }

    void open() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject data = pk == null ? new DynamicObject(type) : InMemoryStore.load(formId, pk);
        if (data == null) {
            throw new KDBizException(formId + ": no data with id " + pk);
        }
        if (pk == null && type.isBill()) {
            data.set("billno", String.format("BILL%06d", NEXT_BILLNO.incrementAndGet()));
            data.set("billstatus", "A");
        }
        model = new DataModel(this, data);
        start(type.getFormPlugins());
        if (pk == null) {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        // The platform fires beforeBindData on every opening, which a behindLicence view skips
        // here; afterCreateNewData comes only when no pk was given.
        if (!behindLicence) {
            fire(p -> p.beforeBindData(new EventObject(this)));
        }
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Creates and binds the plug-ins, then fires registerListener, preOpenForm (a cancel refuses the opening) and initialize. */
    protected void start(List<String> pluginClasses) {
        for (String name : pluginClasses) {
            AbstractFormPlugin plugin = newInstance(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        fire(p -> p.registerListener(new EventObject(this)));
        // The platform fires preOpenForm before every opening; here a behindLicence view skips it,
        // and otherwise a cancel becomes a KDBizException carrying the cancel message.
        if (!behindLicence) {
            PreOpenFormEventArgs e = new PreOpenFormEventArgs(param);
            fire(p -> p.preOpenForm(e));
            if (e.isCancel()) {
                throw new KDBizException(e.getCancelMessage());
            }
        }
        fire(AbstractFormPlugin::initialize);
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    public void record(String kind, Object value) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(value);
    }

    /** What the view was asked, by kind: tip, error, success, confirm ([message, detail]), result, form (show parameters), url, job. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getRecords(String kind) {
        return (List<T>) records.getOrDefault(kind, new ArrayList<>());
    }

    /** Control state: "enable:key", "enable:key#row", "visible:key", "metadata:key" (the last updateControlMetadata). */
    public Object getState(String name) {
        return states.get(name);
    }

    public List<FormView> getChildren() {
        return children;
    }

    public FormView getParent() {
        return parent;
    }

    public Object getReturnData() {
        return returnData;
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getPageId() {
        return formId + "#" + System.identityHashCode(this);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Any key yields a control here, made once and kept per view, its class chosen by
        // newControl from the entity type; the platform instead returns the control its form
        // layout defines.
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = newControl(k);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    protected Control newControl(String key) {
        return type.getEntryType(key) != null ? new EntryGrid() : DataModel.refEntity(type, key) != null ? new BasedataEdit()
                : type.getCombos().contains(key) ? new ComboEdit() : new Button();
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, CloseCallBack callBack,
                            Map<Integer, String> buttonNames) {
        // Only records [message, detail] and drops the callback, so no answer reaches
        // confirmCallBack from here, whereas the platform calls back the plug-in once the user
        // answers.
        record("confirm", Arrays.asList(message, detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        record("result", result);
    }

    /** Records the parameter; a form or list the project's metadata describes is opened as a child of this view. */
    @Override
    public void showForm(FormShowParameter parameter) {
        // The platform sends the form to the user's page; here only a form or list whose id the
        // metadata defines is opened, in memory, as a child with this view's behindLicence.
        record("form", parameter);
        boolean list = parameter instanceof ListShowParameter;
        String id = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (EntityMetadataCache.getDataEntityType(id).isDefined()) {
            FormView child = list ? new ListView(id, parameter, this, behindLicence) : new FormView(id, parameter, this, behindLicence);
            children.add(child);
            child.open();
        }
    }

    @Override
    public void openUrl(String url) {
        record("url", url);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        states.put("metadata:" + key, metadata);
    }

    /**
     * Does nothing here, while the platform refreshes the control on the page from the model.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Arrays.stream(keys).forEach(k -> states.put("enable:" + k, enable));
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        Arrays.stream(keys).forEach(k -> states.put("enable:" + k + "#" + rowIndex, enable));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Arrays.stream(keys).forEach(k -> states.put("visible:" + k, visible));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Fires beforeClosed, then the close callback of the plug-in that showed this form. */
    @Override
    public void close() {
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /** Runs an operation as the platform does from a button; null when a plug-in cancels it in beforeDoOperation. */
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        FormOperate operate = new FormOperate(operationKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity(), dataEntities(), option);
        if (result.isSuccess()) {
            afterOperation(operationKey);
        } else if (result.getAllErrorOrValidateInfo().isEmpty()) {
            showErrorNotification(result.getMessage());
        } else {
            showOperationResult(result);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey, result)));
        return result;
    }

    protected String entity() {
        return formId;
    }

    protected DynamicObject[] dataEntities() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    protected void afterOperation(String operationKey) {
        if (!(param instanceof BillShowParameter)) {
            return;
        }
        BillShowParameter bill = (BillShowParameter) param;
        if ("save".equals(operationKey)) {
            bill.setPkId(model.getDataEntity().getPkValue());
            model.setDataChanged(false);
        } else if ("refresh".equals(operationKey)) {
            model.setData(InMemoryStore.load(formId, bill.getPkId()));
            fire(p -> p.afterBindData(new EventObject(this)));
        }
    }
}
