/*
 * Backs the list of tcetr_declare_main declaration records for one template type, which is taken
 * from the form's show parameter and used as the list filter. beforeDoOperation checks each
 * operation first. It blocks delete and status changes on records that hold a bos_datalock entry,
 * runs the submit/audit checks, and turns the apply operation into a confirmation dialog.
 * afterDoOperation then does the work. It exports one record to Excel, marks records declared or
 * back to editing, and refreshes the list. Declaring and cancelling save records and update draft
 * status inside a required transaction. Declaring also posts refund rows to the tpo
 * TaxRefundInfoService, and cancelling deletes them there first. A hyperlink click opens the
 * record's declaration page read-only.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.BaseDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.ChangeDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcetr.business.sbb.DeclareQueryListService;
import kd.taxc.tcetr.formplugin.draft.CktsDraftSbbStatusUtils;

public class TaxDeclareQueryListPlugin extends AbstractListPlugin {

    /**
     * Hyperlink handling is taken over only when the list's templatetype differs from this value;
     * for this value the click is left to the default behaviour.
     */
    private static final String TEMPLATE_TYPE = "drawback";

    /**
     * Entity field of the period start; also used as a page-cache key, a custom parameter key and
     * the list column key that packageData reformats.
     */
    private static final String SKSSQQ = "skssqq";

    /**
     * Entity field of the period end, paired with SKSSQQ wherever a period is formatted or passed
     * on.
     */
    private static final String SKSSQZ = "skssqz";

    private static Log logger = LogFactory.getLog(TaxDeclareQueryListPlugin.class);

    private final static String IMPORT = "import";

    private final static String EXPORT = "export";

    private final static String SUBMIT = "submit";

    private final static String UNSUBMIT = "unsubmit";

    private final static String AUDIT = "audit";

    private final static String UNAUDIT = "unaudit";

    /**
     * Handled twice: beforeDoOperation validates and opens the confirmation form, and
     * afterDoOperation writes the declared status when the operation runs through.
     */
    private final static String APPLY = "apply";
    private final static String CANCELAPPLY = "cancelapply";

    private final static String VIEWFLOWCHART = "viewflowchart";

    private static final String ORGID_KEY = "orgid";

    private static final String ORGNAME_KEY = "orgname";


    private static final String BILL_LIST = "billlistap";

    private static final String TCETR_DECLARE_MAIN = "tcetr_declare_main";

    /**
     * Messages about failing records are joined with this separator. The joined text is split on
     * it again to count lines, which decides between a single notification and an operation-result
     * dialog.
     */
    private static final String SEPARATOR_KEY = "line.separator";

    private static final String SEPARATOR = System.getProperty(SEPARATOR_KEY);

    /**
     * Reassigned from DeclareReportHideFactory on every export for the record's type; it can be
     * null, and then no sheet list is passed on.
     */
    private DeclareReportHideService declareReportHideService;
    /**
     * Static, so one service instance is shared by every instance of this plugin.
     */
    private static TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
    private static ChangeDataService changeDataService = new ChangeDataServiceImpl();
    private static BaseDataService baseDataService = new BaseDataServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        // Only registers the toolbar; itemClick is empty, so toolbar actions reach this class
        // through the before/after operation events.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        // The list shows only rows whose type equals this parameter; the filter is set once, at
        // initialize.
        String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
        BillList billlist = this.getControl(BILL_LIST);
        QFilter qFilter = new QFilter("type", "=", templatetype);
        billlist.setFilter(qFilter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        // Walks the custom filter entries. For each entry whose FieldName list contains skssqq,
        // its Value list is stored as JSON in the page cache under skssqq, so a later matching
        // entry overwrites an earlier one.
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");


        if (customList != null && !customList.isEmpty()) {
            for (Map<String, List<Object>> map : customList) {
                List<Object> fieldNames = map.get("FieldName");
                int index = fieldNames.indexOf(SKSSQQ);

                if (index != -1) {
                    List<Object> valueList = map.get("Value");
                    getPageCache().put(SKSSQQ, SerializationUtils.toJsonString(valueList));
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any branch below that sets cancel stops the operation before the platform runs it, so
        // afterDoOperation does no work for it.
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        // Lock check for delete and the four status operations: a selected record that has a
        // bos_datalock row is being edited by someone else.
        if ("delete".equals(key) || SUBMIT.equals(key) || UNSUBMIT.equals(key) || AUDIT.equals(key) || UNAUDIT.equals(key)) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Keys are turned into strings to match the objectid column of bos_datalock; the Set
            // drops duplicate selections.
            Set<String> strCollect = list.stream().map(row -> String.valueOf(row.getPrimaryKeyValue())).collect(Collectors.toSet());
            DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock", "objectid,user.name", new QFilter[]{new QFilter("objectid", "in", strCollect)});
            if (!CollectionUtils.isEmpty(mutexCollection)) {
                // Maps the locked object id to the locking user's name. If one id has several lock
                // rows, the merge keeps the first name, e.g. rows for users A then B give A.
                Map<Long, String> mutexMap = mutexCollection.stream().collect(Collectors.toMap(e -> Long.valueOf(e.getString("objectid")), e -> e.getString("user.name"), (k, v) -> k));
                // Loads the bill numbers of the locked ids. Locked ids that are not declaration
                // records produce no message, so errList can stay empty and the operation goes on.
                DynamicObjectCollection declareCollection = QueryServiceHelper.query(TCETR_DECLARE_MAIN, "id,billno", new QFilter[]{new QFilter("id", "in", mutexMap.keySet())});
                ArrayList<String> errList = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                declareCollection.stream().forEach(e -> {
                    String msg = String.format(ResManager.loadKDString("%1$s正在编辑记录（%2$s），请稍后再试或联系系统管理员。\r\n", "TaxDeclareQueryListPlugin_12", "taxc-tcetr", new Object[0]), mutexMap.get(e.getLong("id")), e.getString("billno"));
                    errList.add(msg);
                    stringBuilder.append(msg);
                });
                // One locked record gives a tip; several give a confirm box with a single OK
                // button and no callback, listing every message.
                if (errList.size() > 0) {
                    args.setCancel(true);
                    if (errList.size() == 1) {
                        this.getView().showTipNotification(errList.get(0));
                    } else {
                        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","TaxDeclareQueryListPlugin_13", "taxc-tcetr", new Object[0]));
                        MessageBoxOptions options = MessageBoxOptions.OK;
                        this.getView().showConfirm(ResManager.loadKDString("操作失败。","TaxDeclareQueryListPlugin_14","taxc-tcetr", new Object[0]),stringBuilder.toString(), options, ConfirmTypes.Save, null, btnNameMaps);
                    }
                    // Returns so the submit validation below is not also run on an operation
                    // already cancelled.
                    return;
                }
            }
        }

        // Status operations need a selection. DeclareQueryListService.submit validates the keys
        // for the given operation key. On failure its message is shown and the run is cancelled;
        // on success its message is shown and the platform goes on to run the operation.
        if (SUBMIT.equals(key) || UNSUBMIT.equals(key) || AUDIT.equals(key) || UNAUDIT.equals(key)) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TaxDeclareQueryListPlugin_4", "taxc-tcetr", new Object[0]));
                args.setCancel(true);
                return;
            }
            List<Object> pklist = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            ValidDataResultVo validResult = DeclareQueryListService.submit(pklist, key, TCETR_DECLARE_MAIN, true);
            if (!validResult.getSuccess()) {
                this.getView().showTipNotification(validResult.getMessage());
                args.setCancel(true);
                return;
            } else {
                this.getView().showSuccessNotification(validResult.getMessage());
            }
        }

        if (APPLY.equals(key)) {
            // An apply started with opreateType msgInput skips every check here and is not
            // cancelled, so the operation runs and afterDoOperation handles it.
            String opreateType = source.getOption().getVariableValue("opreateType", "");
            if ("msgInput".equals(opreateType)) {
                // input msg dialog, not deal
                return;
            }

            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();

            List<Object> pkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // checkBeforeApply returns one line per failing record; any text at all cancels the
            // apply.
            String message = checkBeforeApply(pkIds);
            if (StringUtil.isNotBlank(message)) {
                this.getView().showErrorNotification(message);
                args.setCancel(true);
                return;
            }

            // When every record passes, the bdtaxr_apply_confirm form opens non-modal and this run
            // of apply is cancelled, so nothing is written yet.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_apply_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(param);
            args.setCancel(true);
            return;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Read once; used both for the import dialog's type list and for the draft status updates
        // after apply and cancel-apply.
        String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");

        // Import opens a modal dialog whose close callback carries the IMPORT action id, which
        // closedCallBack uses to refresh the list.
        if (IMPORT.equals(evt.getOperateKey())) {
            FormShowParameter parameter = new FormShowParameter();
            // Set dialog window identify
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bdtaxr_import_dialog_new");
            // Set return to where
            parameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
            parameter.setCustomParam("source", "declare");
            parameter.setCustomParam("templatetypelist", Lists.newArrayList(templatetype));
            this.getView().showForm(parameter);

        }
        // Export works on exactly one record and streams a filled template workbook to the
        // browser.
        if (EXPORT.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TaxDeclareQueryListPlugin_1", "taxc-tcetr", new Object[0]));
                return;
            }
            // Distinct primary keys are counted, so more than one selected record is refused with
            // a tip.
            Set<Object> selectedPks = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if(selectedPks.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录导出。","TaxDeclareQueryListPlugin_2", "taxc-tcetr", new Object[0]));
                return;
            }
            String pk = list.get(0).getPrimaryKeyValue().toString();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk,TCETR_DECLARE_MAIN);
            DynamicObject org = obj.getDynamicObject("org");
            String type = obj.getString("type");
            // Builds the file name from the type's display name (or the raw type when it is not in
            // the map), "_", the org name when there is an org, and then the year-month of skssqq.
            // For example, type code abc (not in the map) and org Org1 give abc_Org1 followed by
            // that year-month, plus .xlsx.
            String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type) + "_";
            if(org != null){
                fileName = fileName + org.getString("name");
            }
            Date date = (Date) obj.get(TaxDeclareQueryListPlugin.SKSSQQ);
            Date endDate = (Date) obj.get(TaxDeclareQueryListPlugin.SKSSQZ);
            // The template is looked up by the stored templateid first. If it is not found, it is
            // looked up by type and skssqq, with skssqq passed as both dates. If neither finds
            // one, an error is shown.
            DynamicObject template = null;
            String templateid = obj.getString("templateid");
            if (StringUtils.isNotEmpty(templateid)) {
                template = TemplateUtils.getTemplateObjectById(type, templateid);
            }
            if (template == null) {
                template = TemplateUtils.getTemplateObject(type, date, date);
            }
            if (template == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在，请联系管理员。","TaxDeclareQueryListPlugin_3", "taxc-tcetr", new Object[0]));
                return;
            }
            // Backfills templateid from the found template so the later Long.valueOf calls get a
            // value.
            if (StringUtils.isEmpty(templateid)) {
                templateid = template.getString("id");
            }
            fileName = fileName + DateUtils.format(date, "yyyy-MM");
            // The request identifies the record, its org (0 when the record has no org), the
            // template and the period strings; the template's metadata map is attached before
            // querying.
            DeclareRequestModel requestModel = new DeclareRequestModel();
            Long reportId = obj.getLong("id");
            requestModel.setId(reportId);
            Long orgId = org != null ? org.getLong("id") : 0L;
            requestModel.setOrgId(orgId);
            requestModel.setTemplateId(Long.valueOf(templateid));
            requestModel.setTemplateType(type);
            requestModel.setTemplateNumber(template.getString("number"));
            requestModel.setSkssqq(DateUtils.format(date));
            requestModel.setSkssqz(DateUtils.format(endDate));
            Map<String, String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(Long.valueOf(templateid));
            requestModel.setMetaDataMap(metaMap);
            // Query the stored cell values first. Then build field types from the metadata and
            // dynamic rows, convert the values to their display form, and pass them with the
            // dynamic rows to the base-data lookup, in that order.
            DeclareResponseModel responseModel = taxDeclareDataService.queryData(requestModel);
            Map<String, String> valMap = responseModel.getData();
            Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, responseModel.getDynRowList());
            valMap = changeDataService.changeToShow(valMap,responseModel,typeMap,"");
            baseDataService.queryBaseData(valMap, responseModel.getDynRowList(), requestModel);
            // Per-cell formulas for this template and its dynamic rows are passed into the
            // workbook builder along with the values.
            Map<String, FormulaVo> cellTypeFormulas = CacheFormulaService.getCellTypeFormulas(Long.valueOf(templateid), responseModel.getDynRowList());
            List<String> hideSheets = null;
            declareReportHideService = DeclareReportHideFactory.createHandler(type);
            if (declareReportHideService != null) {
                hideSheets = declareReportHideService.hideSheets(requestModel);
            }
            // The stream is closed by try-with-resources. The workbook is saved to the temp file
            // cache, and the URL is registered in the permission cache for this app and bill form
            // before it is opened. An IOException is logged and rethrown as KDBizException.
            try (InputStream in = TemplateShowUtils.getDownResultExcelFileNew(template, hideSheets, valMap, typeMap, cellTypeFormulas)) {
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                String serviceAppId = getView().getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView)this.getView()).getBillFormId();
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
                this.getView().openUrl(urls);
            } catch (IOException e) {
                logger.error(e.getMessage());
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            }
        } else if (SUBMIT.equals(evt.getOperateKey()) || UNSUBMIT.equals(evt.getOperateKey()) || AUDIT.equals(evt.getOperateKey()) || UNAUDIT.equals(evt.getOperateKey())) {
            BillList billlist = this.getControl(BILL_LIST);
            billlist.refresh();
        } else if (APPLY.equals(evt.getOperateKey())) {

            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TaxDeclareQueryListPlugin_5", "taxc-tcetr", new Object[0]));
                return;
            }

            // Apply phase: reloads the selected records and checks them again before writing.
            StringBuilder message = new StringBuilder();
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds,
                    MetadataServiceHelper.getDataEntityType(TCETR_DECLARE_MAIN));
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);

                // 处理申报日期
                FormOperate formOperate = (FormOperate) evt.getSource();
                // An applyDate option, parsed as yyyy-MM-dd HH:mm:ss, becomes the declaredate;
                // without it the current time is used.
                String applyDateStr = formOperate.getOption().getVariableValue("applyDate", null);
                Date applyDate = new Date();
                if (StringUtil.isNotBlank(applyDateStr)) {
                    applyDate = DateUtils.stringToDate2(applyDateStr, "yyyy-MM-dd HH:mm:ss");
                }

                // Rules per record: billstatus must be C, and declarestatus must be editing or
                // declarefailed. A passing record is set to declared, stamped with the current
                // user as modifier and declarer, and collected for saving.
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报:%1$s %2$s 至 %3$s 不符合条件。","TaxDeclareQueryListPlugin_6", "taxc-tcetr",
                                new Object[0]), org.getString("name"),skssqq,skssqz)).append(SEPARATOR);
                    } else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报：%1$s %2$s 至 %3$s 不符合条件。","TaxDeclareQueryListPlugin_7", "taxc-tcetr",
                                new Object[0]), org.getString("name"),skssqq,skssqz)).append(SEPARATOR);
                    } else {
                        declare.set("declarestatus", "declared");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("declaredate", applyDate);
                        declare.set("declarer", RequestContext.get().getUserId());
                        modifyDynamicObjects.add(declare);
                    }
                }

                // One failing record stops the whole batch: nothing is saved, not even the records
                // that passed.
                if (StringUtils.isNotBlank(message.toString())) {
                    // 分割字符串
                    String[] messages = message.toString().split(SEPARATOR);
                    // Splitting drops the trailing empty piece, so one failing record gives one
                    // element and an error notification. Three failing records give three elements
                    // and an operation-result dialog.
                    if (messages.length == 1) {
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        // Switches this form's own show parameter to modal before the operation
                        // result is shown.
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(message.toString());
                        this.getView().showOperationResult(operationResult);
                    }
                    return;
                }

                // Saves all passing records, sets their draft status to declared and posts refund
                // rows, all in one transaction; then reports success and refreshes.
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    updateApplyData(templatetype, modifyDynamicObjects);
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","TaxDeclareQueryListPlugin_8", "taxc-tcetr", new Object[0]));
                    billlist.refresh();
                }
            }

        } else if (CANCELAPPLY.equals(evt.getOperateKey())) {
            // Cancel-apply: same selection check and reload as apply, with reversed status rules.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TaxDeclareQueryListPlugin_5", "taxc-tcetr", new Object[0]));
                return;
            }

            StringBuilder message = new StringBuilder();
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds,
                    MetadataServiceHelper.getDataEntityType(TCETR_DECLARE_MAIN));
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                // Rules per record: billstatus must be C and declarestatus must be declared. A
                // passing record goes back to editing with declaredate cleared and declarer set to
                // 0. Unlike apply, failing records do not stop the others from being processed.
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String type = declare.getString("type");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    String billStatus = declare.getString("billstatus");
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_10", "taxc-tcetr",
                                new Object[0]), org.getString("name"),skssqq,skssqz,typeName)).append(SEPARATOR);
                    } else if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可取消申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_11", "taxc-tcetr",
                                new Object[0]), org.getString("name"),skssqq,skssqz,typeName)).append(SEPARATOR);
                    } else {
                        declare.set("declarestatus", "editing");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("declaredate", null);
                        declare.set("declarer", 0L);
                        modifyDynamicObjects.add(declare);
                    }
                }

                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    // Returns the bill numbers whose refund info the remote service refused to
                    // delete; those records are left unsaved and get their own message below.
                    List<String> notDeleteNum = updateCancelApplyData(templatetype, modifyDynamicObjects);
                    // Success is shown only when no record failed a rule and no refund deletion
                    // failed; otherwise the refusals are added to the message text.
                    if (StringUtils.isBlank(message.toString()) && CollectionUtils.isEmpty(notDeleteNum)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","TaxDeclareQueryListPlugin_8", "taxc-tcetr", new Object[0]));
                    } else {
                        for (String num : notDeleteNum) {
                            String msg = String.format(ResManager.loadKDString("申报表编号%s取消失败，下游的退税信息为未退税或未生成凭证，才能取消申报。",
                                    "TaxDeclareQueryListPlugin_15", "taxc-tcetr", new Object[0]), num);
                            message.append(msg).append(SEPARATOR);
                        }
                    }
                    // Refreshes whenever any record passed the rules, even if some of them were
                    // then refused remotely.
                    billlist.refresh();
                }
                // Rule failures and refund refusals are shown together, using the same one-line
                // versus many-line choice as apply.
                if (StringUtils.isNotBlank(message.toString())) {
                    // 分割字符串
                    String[] messages = message.toString().split(SEPARATOR);
                    if (messages.length == 1) {
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(message.toString());
                        this.getView().showOperationResult(operationResult);
                    }
                }
            }

        } else if (VIEWFLOWCHART.equals(evt.getOperateKey())) {
            // Shows the workflow chart of exactly one selected record in a new main tab.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TaxDeclareQueryListPlugin_16", "taxc-tcetr", new Object[0]));
                return;
            }
            Set<Object> selectedPks = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if(selectedPks.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多条流程，请选择一条申报数据操作。","TaxDeclareQueryListPlugin_17", "taxc-tcetr", new Object[0]));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // Any exception from the workflow service is logged and reported as the record not
            // being in a flow, so the operation itself does not fail.
            try {
                WorkflowServiceHelper.viewFlowchart(getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
            } catch (Exception e) {
                logger.error(ThrowableHelper.toString(e));
                this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。","TaxDeclareQueryListPlugin_18", "taxc-tcetr", new Object[0]));
            }
        }
    }

    /**
     * Same two rules as the apply phase, but it only reports: dates use the current user's date
     * format, and nothing is changed. Returns an empty string when every record passes or none
     * load; it is public and static, so it needs no view.
     */
    public static String checkBeforeApply(List<Object> pkIds) {

        StringBuilder message = new StringBuilder();

        DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds.toArray(),
                MetadataServiceHelper.getDataEntityType(TCETR_DECLARE_MAIN));
        if (declares != null && declares.length > 0) {
            String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            for (DynamicObject declare : declares) {
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String skssqq = DateUtils.format(declare.getDate("skssqq"), dateFormat);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), dateFormat);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报:%1$s %2$s 至 %3$s 不符合条件。","TaxDeclareQueryListPlugin_6", "taxc-tcetr",
                            new Object[0]), org.getString("name"),skssqq,skssqz)).append(SEPARATOR);
                } else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报：%1$s %2$s 至 %3$s 不符合条件。","TaxDeclareQueryListPlugin_7", "taxc-tcetr",
                            new Object[0]), org.getString("name"),skssqq,skssqz)).append(SEPARATOR);
                }
            }
        }
        return message.toString();

    }

    /**
     * Deletes the remote refund info for all given records first, then drops those whose billno
     * failed. For example, with billnos A, B and C and B refused, it saves A and C, sets their
     * draft status to editing and returns [B]. Any exception marks the local transaction for
     * rollback and is rethrown as KDBizException.
     */
    private List<String > updateCancelApplyData(String  templatetype, List<DynamicObject> modifyDynamicObjects) {
        try (TXHandle txHandle = TX.required()) {
            try {
                List<String> notDeleteNum = deleteTaxRefundInfo(modifyDynamicObjects);
                List<DynamicObject> canCancelApplyList = modifyDynamicObjects.stream().filter(item -> !notDeleteNum.contains(item.getString("billno"))).collect(Collectors.toList());
                SaveServiceHelper.save(canCancelApplyList.toArray(new DynamicObject[0]));
                CktsDraftSbbStatusUtils.updateDeclareStatus(templatetype, canCancelApplyList.stream().map(s -> s.getLong("id")).collect(Collectors.toList()), "editing");
                return notDeleteNum;
            } catch (Exception ex) {
                logger.error(ex);
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Saves every record and sets the draft status of their ids to declared inside a required
     * transaction; a failure marks rollback and rethrows with the original message.
     */
    private void updateApplyData(String templatetype, List<DynamicObject> modifyDynamicObjects) {
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                CktsDraftSbbStatusUtils.updateDeclareStatus(templatetype, modifyDynamicObjects.stream().map(s -> s.getLong("id")).collect(Collectors.toList()), "declared");
                // Runs last inside the transaction; an unsuccessful add in sendTaxRefundInfo
                // throws, so the save and the status update are rolled back with it.
                generateDrawbackInfo(modifyDynamicObjects);
            } catch (Exception ex) {
                logger.error(ex);
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

    }


    /**
     * Sends all bill numbers in one remote call. When the result's success flag is false, its data
     * entries give the failnum values; when it is true, the returned list is empty.
     */
    private List<String> deleteTaxRefundInfo(List<DynamicObject> modifyDynamicObjects) {
        List<String> failNumList = new ArrayList<>();
        List<String> billnoList = modifyDynamicObjects.stream().map(e -> e.getString("billno")).collect(Collectors.toList());
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tpo", "TaxRefundInfoService", "deleteTaxRefundInfo", new Object[]{billnoList});
        boolean success = (boolean) result.get("success");
        if (!success) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
            failNumList = data.stream().map(e -> e.get("failnum").toString()).collect(Collectors.toList());
        }
        return failNumList;

    }

    /**
     * Builds refund rows. An etrscsum record gives one row from ytse with taxcategory 1. Any other
     * type gives up to two rows: zzsamount with taxcategory 1 and xfsamount with taxcategory 2.
     * Only amounts above zero produce a row, so zzsamount 100 with xfsamount 0 gives one row.
     * Every row has currency 1.
     */
    private void generateDrawbackInfo(List<DynamicObject> modifyDynamicObjects) {
        List<Map<String, Object>> drawbackInfoList = new ArrayList<>();
        for (DynamicObject object : modifyDynamicObjects) {
            String type = object.getString("type");
            if ("etrscsum".equals(type)) {
                BigDecimal ytse = object.getBigDecimal("ytse");
                if (ytse.compareTo(BigDecimal.ZERO) > 0) {
                    Map<String, Object> drawbackInfoMap = createMapData(object);
                    drawbackInfoMap.put("refundableamount", ytse);
                    drawbackInfoMap.put("taxcategory", 1L);
                    drawbackInfoMap.put("currency", 1L);
                    drawbackInfoList.add(drawbackInfoMap);
                }
            } else {
                BigDecimal zzsamount = object.getBigDecimal("zzsamount");
                if (zzsamount.compareTo(BigDecimal.ZERO) > 0) {
                    Map<String, Object> drawbackInfoMap = createMapData(object);
                    drawbackInfoMap.put("refundableamount", object.getBigDecimal("zzsamount"));
                    drawbackInfoMap.put("taxcategory", 1L);
                    drawbackInfoMap.put("currency", 1L);
                    drawbackInfoList.add(drawbackInfoMap);
                }
                BigDecimal xfsamount = object.getBigDecimal("xfsamount");
                if (xfsamount.compareTo(BigDecimal.ZERO) > 0) {
                    Map<String, Object> drawbackInfoMap = createMapData(object);
                    drawbackInfoMap.put("refundableamount", object.getBigDecimal("xfsamount"));
                    drawbackInfoMap.put("taxcategory", 2L);
                    drawbackInfoMap.put("currency", 1L);
                    drawbackInfoList.add(drawbackInfoMap);
                }
            }
        }
        // The list is sent even when it is empty, e.g. when every amount is zero.
        sendTaxRefundInfo(drawbackInfoList);
    }

    /**
     * When the success flag is false, every errormsg is joined with newlines, logged, and thrown
     * as KDBizException so updateApplyData rolls back.
     */
    private void sendTaxRefundInfo(List<Map<String, Object>> drawbackInfoList) {
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tpo", "TaxRefundInfoService", "addTaxRefundInfo", new Object[]{drawbackInfoList});
        boolean success = (boolean) result.get("success");
        if (!success) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
            String errormsg = data.stream().map(e -> e.get("errormsg").toString()).collect(Collectors.joining("\n"));
            logger.info("addTaxRefundErrorMag:" + errormsg);
            throw new KDBizException(errormsg);
        }
    }

    /**
     * Fields shared by every refund row of one record. applicationdate is the current time, not
     * the applyDate option; the creator is the current user.
     */
    private Map<String, Object> createMapData(DynamicObject object) {
        Map<String, Object> drawbackInfoMap = new HashMap<>();
        drawbackInfoMap.put("org", object.getDynamicObject("org").getLong("id"));
        drawbackInfoMap.put("startdate", object.getDate("skssqq"));
        drawbackInfoMap.put("enddate", object.getDate("skssqz"));
        drawbackInfoMap.put("applicationdate", new Date());
        drawbackInfoMap.put("taxoffice", getTaxoffice(object.getDynamicObject("org").getLong("id")));
        drawbackInfoMap.put("declaretype", object.getString("type"));
        drawbackInfoMap.put("declarenum", object.getString("billno"));
        drawbackInfoMap.put("creator", RequestContext.get().getCurrUserId());
        return drawbackInfoMap;
    }

    /**
     * Returns the first tax office id for the org, or 0 when the query fails or returns nothing.
     */
    private Long getTaxoffice(long orgid) {
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgid));
        if (listTaxResult.isSuccess() && listTaxResult.getData().size() > 0) {
            return listTaxResult.getData().get(0);
        }
        return 0L;
    }

    /**
     * For every template type except drawback, the default link action is cancelled and the
     * clicked record's declaration page is opened read-only with the parameters built below.
     */
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
        if (!TEMPLATE_TYPE.equals(templatetype)) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcetr_declare_main");

            String type = object.getString("type");
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("sbbid", object.getString("id"));
            customParams.put(ORGID_KEY, object.getDynamicObject("org").getString("id"));
            customParams.put(ORGNAME_KEY, object.getDynamicObject("org").getString("name"));
            Date skssqq = object.getDate(SKSSQQ);
            Date skssqz = object.getDate(SKSSQZ);
            customParams.put("type", type);
            customParams.put("templatetype", type);
            // Dates are passed as yyyy-MM-dd strings, so the first seven characters of the start
            // date give the yyyy-MM taxperiod.
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put(SKSSQQ, startDate);
            customParams.put(SKSSQZ, DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
            customParams.put("taxperiod", startDate.substring(0, 7));
            customParams.put("readonly", Boolean.TRUE);
            customParams.put("from", "history");
            customParams.put("modifytime", object.getDate("modifytime"));
            String declarestatus = object.getString("declarestatus");
            String dataType = object.getString("sourcetype");
            customParams.put("sourcetype", dataType);
            customParams.put("month", object.getString("month"));
            customParams.put("batchno", object.getString("batchno"));
            // The type is trimmed to empty before it is used to choose the page.
            showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus, object);
        }
    }

    /**
     * Only the skssqq column is changed: it shows start~end in the current user's date format, and
     * other columns keep the platform value.
     */
    public void packageData(final PackageDataEvent e) {
        // 获取行对象
        DynamicObject data = e.getRowData();
        // 获取列
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if (SKSSQQ.equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate(SKSSQQ), InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getCurrUserId())));
            String skssqz = DateUtils.format(data.getDate(SKSSQZ), InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getCurrUserId())));
            e.setFormatValue(skssqq + "~" + skssqz);
        }
    }

    /**
     * Only the import dialog's close (action id IMPORT) triggers a list reload, to show newly
     * imported records.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Import operation after callback
        if (IMPORT.equals(actionId)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // Data refresh
            billList.refresh();

        }
    }

    /**
     * Intentionally empty; the lock-conflict confirm box is opened without a callback id.
     */
    public void confirmCallBack(final MessageBoxClosedEvent event) {

    }

    /**
     * Picks the form from TemplateEnum by type. A declared record opens the show page and gets a
     * serialized request model with operation read and refresh false; the orgid it uses comes from
     * the string put in by billListHyperLinkClick. Any other status opens the declare page. The
     * bill number is always added, and the page opens in a new main tab.
     */
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if ("declared".equals(declarestatus)) {
            param.setFormId(templateEnum.getDeclareShowPage());
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.parseLong((String) customParams.get("orgid")));
            requestModel.setTemplateType(type);
            requestModel.setId(object.getLong("id"));
            requestModel.setSkssqq(DateUtils.format(object.getDate(SKSSQQ)));
            requestModel.setSkssqz(DateUtils.format(object.getDate(SKSSQZ)));
            requestModel.setOperation("read");
            requestModel.setRefresh(Boolean.FALSE);
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        } else {
            param.setFormId(templateEnum.getDeclarePage());
        }

        customParams.put("declarenumber", object.getString("billno"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
