/*
 * Runs a bill form that drafts export records from two entries and keeps their rates and amounts
 * in step: an export-detail entry filled from customs declarations, and an invoice entry filled
 * from VAT invoice lines. A new draft opened with a wfRecordId list is built from those workflow
 * records. initWfData groups their rows by declaration number and item, fills the export entry
 * first, then fills the invoice entry, which finds export rows by goodsecdnum. Otherwise the user
 * picks a declaration through F7, which rebuilds the export rows, reloads the invoice rows and the
 * exportgoodsno choices, and later rate edits cascade through propertyChanged. The page-cache key
 * alreadyinitflag is set after binding and reset on any edit, and it decides whether closing
 * clears the changed state.
 */
package kd.taxc.tcetr.formplugin.draft.manufacture;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.functionalinterfaceext.ThreeConsumer;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcetr.business.draft.CktsDraftService;

/**
 * Registered as both F7 listeners on the two declaration pickers, so beforeF7Select and
 * afterF7Select serve both fields.
 */
public class ManufactureDraftFormPlugin extends AbstractBillPlugIn implements AfterF7SelectListener, BeforeF7SelectListener {
    private static final String USD = "USD";
    private static final String DEALRATE = "dealrate";
    private static final String TRADECURRENCY = "tradecurrency";
    private static final String TRADEAMOUNT = "tradeamount";
    private static final String INVOICE_ADD_ROW = "invoiceaddrow";
    private static final String TCETR_INVOICE_LIST = "tcetr_invoice_list";
    private static final String INVOICEENTRYENTITY = "invoiceentryentity";
    private static final String OUT_INVOICE = "out_invoice";
    private static final String OUTENTRYENTITY = "outentryentity";
    /** 美元汇率 **/
    private static final String DOLLARRATE = "dollarrate";
    /** 出口销售人民币 **/
    private static final String EXPORTSELLAMOUNT = "exportsellamount";
    /**
     * 出口销售美元
     */
    private static final String EXPORTDOLLAR = "exportdollar";

    /**
     * Static, so one service instance is shared by every form; it supplies write-off units,
     * declarations, invoice lines and unit conversion.
     */
    private static CktsDraftService cktsDraftService = new CktsDraftService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The header picker exportbasedata and the row field exportbasedata1 get the same
        // handlers, so the org and status filters apply to both.
        BasedataEdit exportbasedata = this.getControl("exportbasedata");
        BasedataEdit exportbasedata1 = this.getControl("exportbasedata1");
        exportbasedata.addBeforeF7SelectListener(this);
        exportbasedata.addAfterF7SelectListener(this);
        exportbasedata1.addBeforeF7SelectListener(this);
        exportbasedata1.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object source = getView().getFormShowParameter().getCustomParam("source");
        // Drafts opened with source createdraft skip the org licence check; every other opening
        // runs it.
        if (!"createdraft".equals(source)) {
            // 检查组织授权
            LicenseCheckServiceHelper.checkOrgAuth(this.getModel(), getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Tax period defaults to one month before today, moved to the first day of that month.
        this.getModel().setValue("taxperiod", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
        // In ADDNEW status getWfRecordId reads the wfRecordId custom parameter, so a non-empty
        // list marks this as a workflow draft.
        List<Object> successPkIds = getWfRecordId(); //流程数据源id
        if (successPkIds != null && !successPkIds.isEmpty()){//流程数据源不为空
            // Datasource hxsc is what lets getWfRecordId find the workflow records again once the
            // bill is saved and reopened.
            this.getModel().setValue("datasource", "hxsc");
            initWfData(successPkIds);
        }else{
            // A draft without workflow ids is marked with datasource sdxz.
            this.getModel().setValue("datasource", "sdxz");
        }
    }

    /**
     * 数据加载后，工作流生成的草稿禁用组织和发票增删行，并隐藏报关单相关字段
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Object> successPkIds = getWfRecordId(); //流程数据源id
        // Workflow drafts lock the org and the invoice add and delete rows, and hide the header
        // declaration fields, because those rows come from the workflow records.
        if (successPkIds != null && !successPkIds.isEmpty()){//流程数据源不为空
            this.getView().setEnable(Boolean.FALSE, "org", "invoiceaddrow", "invoicedelrow");
            this.getView().setVisible(Boolean.FALSE, "exportbasedata","exportdate","dlckhwzmmh","exportinfo");
        }
        String initflag = this.getPageCache().get("alreadyinitflag");
        // Flag 1 marks an existing bill just bound with no edits yet; beforeClosed reads it, and
        // beforePropertyChanged sets it to 0.
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus() && !"1".equals(initflag)) {
            this.getPageCache().put("alreadyinitflag", "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        String initflag = this.getPageCache().get("alreadyinitflag");
        // 已有单据加载后未改动属性时，关闭页面不视为数据已修改
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus() && "1".equals(initflag)) {
            // With no edits since loading, the model is told nothing changed, so closing treats
            // the data as unmodified.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Follows the rebuild in propertyChanged. It overwrites the export rows from the chosen
     * declaration, reloads each invoice row from its invoice line, and offers the export rows'
     * goodsecdnum values as exportgoodsno choices. It does nothing when no declaration is
     * selected.
     */
    private void updateEntityDataByExport(){
        DynamicObject exportObject = (DynamicObject)this.getModel().getValue("exportbasedata");
        if (null == exportObject) {
            return;
        } else {
            this.setExportDetail(exportObject);
            this.setExportInvoiceDetail();
            // 出口明细行的报关单号集合
            this.setEntityBGDH(this.getModel().getEntryEntity("outentryentity").stream()//
                    .map(s -> s.getString("goodsecdnum")).collect(Collectors.toList()));
        }
    }

    /**
     * 获取有效工作流id
     * @return 工作流记录id，无则为null
     */
    private List<Object> getWfRecordId(){
        // A new form takes ids from the wfRecordId custom parameter, which yields null when the
        // parameter is absent.
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()){
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            return (List<Object>) customParams.get("wfRecordId");
        }else if (isCreateFromWf()) {
            Object id = this.getModel().getValue("id");
            DynamicObjectCollection query = QueryServiceHelper.query("tcetr_wfrecord_scqy", "draftid,id", new QFilter[]{
                    new QFilter("draftid", "=",id)
                            .and("iscreatedraft", "=", "1")
            });
            return query.stream().map(a -> a.get("id")).collect(Collectors.toList());
        }
        // Saved drafts not created from workflow have no records.
        return null;
    }

    /**
     * 是否是工作流生成的草稿
     */
    private boolean isCreateFromWf() {
        return "hxsc".equals(this.getModel().getValue("datasource"));
    }

    /**
     * 初始化工作流数据
     *
     * @param successPkIds    工作流记录id
     */
    private void initWfData(List<Object> successPkIds){
        if (successPkIds != null && !successPkIds.isEmpty()){//流程数据源不为空
            //查询流程详情数据
            DynamicObject[] wfRecords = BusinessDataServiceHelper.load(successPkIds.toArray(), MetadataServiceHelper.getDataEntityType("tcetr_wfrecord_scqy"));
            // Only the first record decides the org, and a non-positive id leaves org unchanged.
            long orgId = wfRecords[0].getLong("taxorg.id");
            if(orgId > 0){
                this.getModel().setValue("org", orgId);
            }
            // 报关单号_商品序号(唯一)
            Map<String,List<DynamicObject>> exportGroup = new HashMap<>();
            // 发票明细
            Map<String,List<DynamicObject>> invoiceGroup = new HashMap<>();
            Map<String,String> hxdwMap = new HashMap<>();
            for (DynamicObject dynamicObject : wfRecords) {
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
                // Records without an export declaration row are skipped whole, so their invoice
                // rows are dropped too.
                DynamicObject export = entry.stream().filter(o -> "tdm_export_declaration".equals(o.getString("billtype.number"))).findFirst().orElse(null);
                if (export != null){
                    // Key example: an export row with billno B1 and invoicecode 2 gives B1_2.
                    // Records sharing a key merge into one group, and the later record's write-off
                    // unit replaces the earlier one in hxdwMap.
                    String unique =export.getString("billno")+"_"+ export.getString("invoicecode");
                    hxdwMap.put(unique,cktsDraftService.getHxdw(dynamicObject.get("writeofftypeid.id")));
                    // Every row of the record, including the export row found above, is sorted by
                    // bill type into the two groups under the same key; other bill types are
                    // ignored.
                    for (DynamicObject obj : entry) {
                        if ("tdm_export_declaration".equals(obj.getString("billtype.number"))) {
                            List<DynamicObject> list = exportGroup.computeIfAbsent(unique, o -> new ArrayList<>());
                            list.add(obj);
                        }else if ("sim_vatinvoice".equals(obj.getString("billtype.number"))) {
                            List<DynamicObject> list = invoiceGroup.computeIfAbsent(unique, o -> new ArrayList<>());
                            list.add(obj);
                        }
                    }
                }
            }
            // Export rows must be written before invoice rows, because setExportInvoiceDetail
            // matches invoice rows to export rows by goodsecdnum to read the HS code tax rate.
            setExportDetail(exportGroup, invoiceGroup, hxdwMap);
            setExportInvoiceDetail(invoiceGroup);
        }
    }


    /**
     * 设置出口发票明细
     */
    private void setExportInvoiceDetail(Map<String, List<DynamicObject>> invoiceGroup){
        if (invoiceGroup == null || invoiceGroup.isEmpty()) {
            return;
        }
        // Flattens all groups into one list of invoice line ids (billentryid) for a single query;
        // items.id is aliased invoiceid, which keys the map below.
        List<Long> billIds = invoiceGroup.values().stream().map(Collection::stream).reduce(Stream::concat).orElseGet(Stream::empty).map(o -> o.getLong("billentryid")).collect(Collectors.toList());
        String selectFields = "id,items.id as invoiceid,invoiceno,invoicecode,buyername,salertaxno,salername,issuetime as invoicedate,remark," +
                "items.goodsname as goodsname,items.unit as unit,items.num as num,items.unitprice as unitprice," +
                "items.taxrate as taxrate,items.amount as amount,items.specification as specification";
        DynamicObjectCollection resultList = QueryServiceHelper.query("sim_vatinvoice", selectFields, new QFilter[]{new QFilter("items.id", "in", billIds)});
        // Collectors.toMap throws if two result rows share an invoiceid, so each invoice line must
        // appear once in the result.
        Map<Long,DynamicObject> invoiceMap = resultList.stream().collect(Collectors.toMap(d->d.getLong("invoiceid"),d->d));
        // The entry is rebuilt from scratch, so the hand-kept index equals the row each
        // createNewEntryRow appends.
        this.getModel().deleteEntryData(INVOICEENTRYENTITY);
        // 批量创建
        this.getModel().beginInit();
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> gEntry : invoiceGroup.entrySet()) {
            List<DynamicObject> wfRecords = gEntry.getValue();
            for (DynamicObject invoiceDetail:wfRecords){
                DynamicObject exportWfDetail = getWfRecordExportDetail(invoiceDetail);
                long billid = invoiceDetail.getLong("billentryid");
                DynamicObject object = invoiceMap.get(billid);
                // A line not found in sim_vatinvoice produces no row, and index is not advanced,
                // so the rows stay contiguous.
                if (object == null) {
                    continue;
                }
                IDataModel model = this.getModel();
                model.createNewEntryRow(INVOICEENTRYENTITY);
                model.setValue("sissuetime", object.getDate("invoicedate"), index);
                model.setValue("sinvoiceno", object.getString("invoiceno"), index);
                model.setValue("sbuyername", object.getString("buyername"), index);
                model.setValue("goodsname", object.getString("goodsname"), index);
                model.setValue("sinvoicedetailid", object.getLong("invoiceid"), index);
                model.setValue("specification", object.getString("specification"), index);
                model.setValue("unit", object.getString("unit"), index);
                model.setValue("unitprice", object.getBigDecimal("unitprice"), index);
                // Quantity and amount come from the workflow row (qty, ftje), while the
                // descriptive fields come from the invoice line.
                model.setValue("num", invoiceDetail.getBigDecimal("qty"), index);
                model.setValue("amount", invoiceDetail.getBigDecimal("ftje"), index);
                model.setValue("invoicetaxrate", invoiceDetail.getString("taxrate"), index);
                //税率
                BigDecimal taxrate = invoiceDetail.getBigDecimal("taxrate");
                // Without a matching export row this workflow rate stays and tsl stays zero, so
                // mzhdkse equals ftje times this rate and mdtse is zero.
                model.setValue("taxrateprop", taxrate, index);
                BigDecimal tsl = BigDecimal.ZERO;
                // The export row of the same workflow record supplies tsl from its taxrate and the
                // export code for matching.
                if (exportWfDetail != null){
                    //征退率
                    tsl = exportWfDetail.getBigDecimal("taxrate");
                    //出口硬件代码=报关单号+0+出口商品序号
                    String exportgoodsno = exportWfDetail.getString("sourcebillno")+"0"+exportWfDetail.getString("invoicecode");
                    // With sourcebillno B1 and invoicecode 2 the code is B102, the same form
                    // setExportDetail writes into goodsecdnum from declaration billno and itemno.
                    model.setValue("exportgoodsno",exportgoodsno, index);
                    DynamicObject matchedOut = this.getModel().getEntryEntity(OUTENTRYENTITY).stream()
                            .filter(s -> exportgoodsno.equals(s.getString("goodsecdnum"))).findFirst().orElse(null);
                    // The tax rate is replaced by the matched export row's HS code rate divided by
                    // 100; with no matching export row it becomes zero.
                    taxrate = this.getHscodeRate(matchedOut, "taxrate");
                    model.setValue("taxrateprop", taxrate, index);
                    model.setValue("edrateprop", tsl, index);
                }
                //免征不得抵扣的税额=当前金额(不含增值税)*（税率 -征退率）（默认取值发票的金额）
                BigDecimal mzhdkse = invoiceDetail.getBigDecimal("ftje").multiply(taxrate.subtract(tsl));
                model.setValue("mzhdkse", mzhdkse, index);
                //免抵退税额=当前金额*征退率（默认取值发票的金额）
                BigDecimal mdtse = invoiceDetail.getBigDecimal("ftje").multiply(tsl);
                model.setValue("mdtse", mdtse, index);
                index++;
            }
        }
        // 结束批量创建
        this.getModel().endInit();
        // Cache update and view refresh follow endInit so the page shows the rows built in the
        // init block.
        this.getView().getModel().updateCache();
        // 刷新分录
        this.getView().updateView(INVOICEENTRYENTITY);
    }

    /**
     * 设置出口申报明细
     */
    private void setExportDetail(Map<String,List<DynamicObject>> exportGroup,Map<String,List<DynamicObject>> invoiceGroup, Map<String,String> hxdwMap){
        // An empty export group leaves the current export entry untouched; otherwise the entry is
        // cleared and rebuilt.
        if (exportGroup == null || exportGroup.isEmpty()) {
            return;
        }
        // 删除出口明细的单据体
        this.getModel().deleteEntryData(OUTENTRYENTITY);
        // 批量创建
        this.getModel().beginInit();
        IDataModel model = this.getModel();
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> gEntry : exportGroup.entrySet()) {
            List<DynamicObject> wfDetail = gEntry.getValue();
            // Each group loads its declarations by the billid of its workflow export rows; a group
            // with none produces no rows.
            DynamicObject[] exportDeclarations = cktsDraftService.getExportDeclaration(wfDetail.stream().map(o -> o.getLong("billid")).collect(Collectors.toList()));
            if (exportDeclarations == null || exportDeclarations.length == 0) {
                continue;
            }
            String unique = gEntry.getKey();
            // invoiceList is null when the group has no invoice rows, and rmb then stays zero.
            List<DynamicObject> invoiceList = invoiceGroup.get(unique);
            // keyParts[1] is the text after the first underscore of the key, which is the export
            // entry's invoicecode. Only declaration entries with that itemno produce a row.
            String[] keyParts = unique.split("_");
            for (DynamicObject exportDeclaration : exportDeclarations) {
                DynamicObjectCollection entryentity = exportDeclaration.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    String itemno = entry.getString("itemno");
                    if (!keyParts[1].equals(itemno)){
                        continue;
                    }
                    // One export row per declaration entry whose itemno equals the key's item.
                    // Index follows these rows because the entry was cleared above.
                    this.getModel().createNewEntryRow(OUTENTRYENTITY);
                    String hxdw = hxdwMap.get(unique);
                    BigDecimal qty = BigDecimal.ZERO;
                    BigDecimal ftje = BigDecimal.ZERO;
                    BigDecimal rmb = BigDecimal.ZERO;
                    if (wfDetail!= null && !wfDetail.isEmpty()){
                        for (DynamicObject obj : wfDetail) {
                            // qty and ftje sum only the group's workflow export rows whose
                            // invoicecode equals this itemno, e.g. rows with qty 10 and 15 give
                            // 25.
                            if (Objects.equals(itemno,obj.getString("invoicecode"))){
                                qty = qty.add(obj.getBigDecimal("qty"));
                                ftje = ftje.add(obj.getBigDecimal("ftje"));
                            }
                        }
                        // rmb sums ftje over all invoice rows of the group, so every export row
                        // made from this group gets the same RMB amount.
                        rmb = getExportsellAmountByWfDetail(invoiceList);
                    }
                    model.setValue(EXPORTDOLLAR,ftje, index);
                    // 出口销售人民币
                    model.setValue(EXPORTSELLAMOUNT, rmb, index);
                    BigDecimal firstunitqty = entry.getBigDecimal("firstunitqty");
                    BigDecimal tradeqty = entry.getBigDecimal("tradeqty");
                    BigDecimal secondunitqty = entry.getBigDecimal("secondunitqty");
                    // Converts qty when the write-off unit is trade or second unit. E.g. qty 200,
                    // firstunitqty 500 and tradeqty 1000 give 200 × 500 / 1000 = 100, kept to 10
                    // decimals. Any other hxdw leaves qty as summed, and BigDecimal.divide throws
                    // on a zero divisor.
                    if ("tradeunit".equals(hxdw)){
                        qty = qty.multiply(firstunitqty).divide(tradeqty,10, RoundingMode.HALF_UP);
                    }else if ("secondunit".equals(hxdw)){
                        qty = qty.multiply(firstunitqty).divide(secondunitqty,10, RoundingMode.HALF_UP);
                    }
                    // A zero qty skips getUnitQty and is stored as zero.
                    if (BigDecimal.ZERO.compareTo(qty) != 0) {
                        qty = cktsDraftService.getUnitQty(qty, (DynamicObject) entry.get("firstunit"));
                    }
                    model.setValue("tradeqty", qty, index);
                    String exportBillno = exportDeclaration.getString("billno");
                    model.setValue("hxdw", hxdw, index);
                    model.setValue("exportdetailid", entry.get("id"), index);
                    model.setValue("exportbasedata1", exportDeclaration.get("id"), index);
                    model.setValue("jljgszch", exportDeclaration.get("recordno"), index);
                    // 出口硬件代码=报关单号+0+出口商品序号
                    model.setValue("goodsecdnum", exportBillno + "0" + itemno, index);
                    model.setValue("goodsitemno", itemno, index);
                    model.setValue("hscode", entry.get("hscode"), index);
                    model.setValue("tradeunit", entry.get("firstunit"), index);
                    model.setValue("tradecurrency", entry.get("tradecurrency"), index);
                    model.setValue("tradeprice", entry.get("tradeprice"), index);
                    model.setValue("tradeamount", entry.get("tradeamount"), index);
                    model.setValue("dcountry", entry.get("dcountry"), index);
                    index++;
                }
            }

        }

        // 结束批量创建
        this.getModel().endInit();
        // The refresh after endInit makes the rebuilt export rows visible.
        this.getView().getModel().updateCache();
        // 刷新分录
        this.getView().updateView(OUTENTRYENTITY);
    }

    /**
     * 获取出口销售人民币
     * @param invoiceList 发票明细
     * @return 发票金额汇总
     */
    private BigDecimal getExportsellAmountByWfDetail(List<DynamicObject> invoiceList) {
        // A null list gives zero, and an empty list also gives zero through the reduce identity.
        if (invoiceList == null) {
            return BigDecimal.ZERO;
        }
        //发票金额汇总
        return invoiceList.stream().map(a -> a.getBigDecimal("ftje"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

/**
 * Overwrites existing export rows in place from the given declaration, matching each row's
 * exportdetailid to an entry id as strings; rows without a match keep their values. tradeqty and
 * tradeunit take firstunitqty and firstunit here, replacing the tradeqty and tradeunit that
 * propertyChanged wrote.
 */
private void setExportDetail(DynamicObject exportObject) {
    DynamicObjectCollection baseExportDetailCollection = this.getModel().getEntryEntity(OUTENTRYENTITY);
    DynamicObjectCollection entryEntityCollection = exportObject.getDynamicObjectCollection("entryentity");
    for (DynamicObject baseObject : baseExportDetailCollection) {
        for (DynamicObject dynamicObject : entryEntityCollection) {
            // Every export row is compared with every declaration entry.
            if (baseObject.getString("exportdetailid").equals(dynamicObject.getString("id"))) {
                baseObject.set("goodsitemno", dynamicObject.getString("itemno"));
                baseObject.set("exportbasedata1_id", exportObject.get("id"));
                baseObject.set("hscode", dynamicObject.get("hscode"));
                baseObject.set("tradeqty", dynamicObject.get("firstunitqty"));
                baseObject.set("tradeunit", dynamicObject.get("firstunit"));
                baseObject.set("tradecurrency", dynamicObject.get("tradecurrency"));
                baseObject.set("tradeprice", dynamicObject.get("tradeprice"));
                baseObject.set("tradeamount", dynamicObject.get("tradeamount"));
                baseObject.set("dcountry", dynamicObject.get("dcountry"));
            }
        }
    }
    this.getView().getModel().updateCache();
    this.getView().updateView(OUTENTRYENTITY);
}

/**
 * Reloads every invoice row from the line named by its sinvoicedetailid, with one service call per
 * row. num and amount take the invoice line's values, replacing any workflow quantities.
 */
private void setExportInvoiceDetail() {
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
    for (DynamicObject object : entryEntity) {
        DynamicObjectCollection invoiceList = cktsDraftService.getInvoiceList(Lists.newArrayList(object.getLong("sinvoicedetailid")));
        // Only the first returned line is used, so the service must return at least one line per
        // row, since get(0) on an empty collection throws.
        DynamicObject invoiceObj = invoiceList.get(0);
        object.set("sinvoicedetailid", invoiceObj.getLong("sinvoicedetailid"));
        object.set("sinvoiceno", invoiceObj.getString("invoiceno"));
        object.set("sissuetime", invoiceObj.getDate("issuetime"));
        object.set("sbuyername", invoiceObj.getString("buyername"));
        object.set("goodsname", invoiceObj.getString("goodsname"));
        object.set("specification", invoiceObj.getString("specification"));
        object.set("unit", invoiceObj.getString("unit"));
        object.set("num", invoiceObj.getBigDecimal("num"));
        object.set("unitprice", invoiceObj.getBigDecimal("unitprice"));
        object.set("amount", invoiceObj.getBigDecimal("amount"));
        object.set("invoicetaxrate", invoiceObj.getString("taxrate"));
    }

    this.getView().getModel().updateCache();
    this.getView().updateView(INVOICEENTRYENTITY);
}

    /**
     * Replaces the exportgoodsno combo choices with the given codes, each used as both caption and
     * value. An empty list leaves no choices.
     */
    private void setEntityBGDH(List<String> codes) {
        ComboEdit exportgoodsno = this.getControl("exportgoodsno");
        List<ComboItem> goodsBGDH = codes.stream().map(s -> {
            return new ComboItem(new LocaleString(s), s);
        }).collect(Collectors.toList());
        exportgoodsno.setComboItems(goodsBGDH);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        // Any property edit sets the first-load flag to 0, so beforeClosed no longer clears the
        // changed state.
        String name = e.getProperty().getName();
        // 属性改动后不再视为首次加载
        this.getPageCache().put("alreadyinitflag", "0");
        if (!"exportgoodsno".equals(name)){// 出口硬件代码
            return;
        }
        // Only the first change is read, so the code works on a single edited invoice row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String exportgoodsno = (String)e.getChangeSet()[0].getNewValue();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(INVOICEENTRYENTITY, rowIndex);
        // The export row whose goodsecdnum equals the chosen code supplies both rates: its HS code
        // taxrate and edrate, each divided by 100. With no match both become zero.
        DynamicObject object = this.getModel().getEntryEntity(OUTENTRYENTITY).stream() //
                .filter(s -> s.getString("goodsecdnum").equals(exportgoodsno)).findFirst().orElse(null);
        entryRowEntity.set("taxrateprop", this.getHscodeRate(object, "taxrate"));
        entryRowEntity.set("edrateprop", this.getHscodeRate(object, "edrate"));
        // The chosen code is also written straight onto the row together with the two rates before
        // the row is redrawn.
        entryRowEntity.set("exportgoodsno", exportgoodsno);
        this.getView().updateView(INVOICEENTRYENTITY, rowIndex);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Choosing a header declaration discards all export rows first, and clearing it to null
        // leaves the entry empty.
        if ("exportbasedata".equals(name)) {
            this.clearEntry(OUTENTRYENTITY);
            DynamicObject exportObject = (DynamicObject)this.getModel().getValue("exportbasedata");
            if (null == exportObject) {
                return;
            }

            DynamicObjectCollection entryEntityCollection = exportObject.getDynamicObjectCollection("entryentity");
            IDataModel model = this.getModel();
            model.beginInit();
            // Rows are created in one batch, one per declaration entry, so the row index equals
            // the entry position.
            model.batchCreateNewEntryRow(OUTENTRYENTITY, entryEntityCollection.size());

            for (int index = 0; index < entryEntityCollection.size(); ++index) {
                DynamicObject object = entryEntityCollection.get(index);
                model.setValue("exportdetailid", object.getLong("id"), index);
                model.setValue("exportbasedata1", exportObject.getLong("id"), index);
                model.setValue("goodsitemno", object.getString("itemno"), index);
                model.setValue("hscode", object.get("hscode"), index);
                model.setValue("tradeqty", object.get("tradeqty"), index);
                model.setValue("tradeunit", object.get("tradeunit"), index);
                model.setValue("tradecurrency", object.get("tradecurrency"), index);
                model.setValue("tradeprice", object.get("tradeprice"), index);
                model.setValue("tradeamount", object.get("tradeamount"), index);
                model.setValue("dcountry", object.get("dcountry"), index);
                // getDollarrate reads the row's tradecurrency, so it must run after tradecurrency
                // is set above; non-USD rows get zero. Below, only USD rows copy tradeamount into
                // exportdollar, e.g. 500 gives 500; other currencies get zero.
                model.setValue("dollarrate", this.getDollarrate(model, index), index);
                model.setValue("jljgszch", exportObject.get("recordno"),index);
                // 出口销售美元
                model.setValue(EXPORTDOLLAR,
                        USD.equals(Optional.ofNullable(object.getDynamicObject(TRADECURRENCY)).map(s -> s.getString("number")).orElse(""))?object.get(TRADEAMOUNT):BigDecimal.ZERO, index);
                // The header declaration's billno prefixes every goodsecdnum.
                String exportdata =Optional.ofNullable((DynamicObject) model.getValue("exportbasedata")).map(s -> s.getString("billno")).orElse("");

                // 出口硬件代码=报关单号+0+出口商品序号
                model.setValue("goodsecdnum", exportdata+"0"+object.getString("itemno"), index);
            }

            model.endInit();
            this.getView().getModel().updateCache();
            this.getView().updateView(OUTENTRYENTITY);
            // Reapplies the same declaration to these rows, then reloads invoice rows and the
            // exportgoodsno choices.
            this.updateEntityDataByExport();
        }

        if (DEALRATE.equals(name)) {
            // A new deal rate is applied to every export row in the edited row's currency, not
            // just the edited one; rows with no currency are never touched.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal newValue = (BigDecimal)e.getChangeSet()[0].getNewValue();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);
            String number = Optional.ofNullable(entryRowEntity.getDynamicObject(TRADECURRENCY)).map(s -> s.getString("number")).orElse("");
            // Each matching row also gets exportsellamount = tradeamount × dealrate, e.g. 1000 ×
            // 7.8 = 7800.
            this.getModel().getEntryEntity(OUTENTRYENTITY).stream().forEach(s -> {
                if (s.getDynamicObject(TRADECURRENCY) != null && s.getDynamicObject(TRADECURRENCY).getString("number").equals(number)) {
                    s.set(DEALRATE, newValue);
                    // For USD the deal rate also becomes the dollar rate, and exportdollar is left
                    // as is.
                    if (USD.equals(number)) {
                        s.set(DOLLARRATE, newValue);
                    }else {
                        // Other currencies recompute exportdollar from the new deal rate and the
                        // row's own dollarrate.
                        s.set(EXPORTDOLLAR, getExportSellDollar(s));
                    }
                    // 出口销售人民币
                    s.set(EXPORTSELLAMOUNT, s.getBigDecimal(TRADEAMOUNT).multiply(s.getBigDecimal(DEALRATE)));
                }
            });
            this.getView().updateView(OUTENTRYENTITY);
        }

        // A dollar-rate edit recomputes exportdollar only for that row, and only when its currency
        // is set and not USD.
        if (DOLLARRATE.equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);
            if (entryRowEntity.getDynamicObject(TRADECURRENCY) != null && !USD.equals(entryRowEntity.getDynamicObject(TRADECURRENCY).getString("number"))) {
                entryRowEntity.set(EXPORTDOLLAR, getExportSellDollar(entryRowEntity));
                this.getView().updateView(OUTENTRYENTITY);
            }
        }


    }

    /**
     * 获取出口销售美元
     */
    private BigDecimal getExportSellDollar(DynamicObject entryRowEntity) {
        // Either rate being null or zero gives zero instead of dividing.
        BigDecimal dealrate = entryRowEntity.getBigDecimal(DEALRATE);// 成交汇率
        BigDecimal dollarrate = entryRowEntity.getBigDecimal(DOLLARRATE);// 美元汇率
        if (dealrate == null || dealrate.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        if (dollarrate == null || dollarrate.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        // Example: tradeamount 1000, dealrate 7.8 and dollarrate 7.2 give 1000 × 7.8 / 7.2 =
        // 1083.33, rounded half-up to 2 decimals.
        return entryRowEntity.getBigDecimal(TRADEAMOUNT)// 成交金额
                .multiply(dealrate)//成交汇率
                .divide(dollarrate, 2, BigDecimal.ROUND_HALF_UP);// 美元汇率
    }

    /**
     * Scales a percentage field of the row's hscode to a fraction with 4 decimals, e.g. 13 gives
     * 0.1300. A null row, hscode or field gives zero.
     */
    private BigDecimal getHscodeRate(DynamicObject object,String fieldName) {
        return Optional.ofNullable(object).map(s -> s.getDynamicObject("hscode")).map(s -> s.getBigDecimal(fieldName)) //
                .map(rate->rate.divide(new BigDecimal("100"),4,RoundingMode.HALF_UP)) //
                .orElse(BigDecimal.ZERO);
    }

    /**
     * The dollar rate of a USD row is its own deal rate; any other or missing currency gives zero.
     */
    private BigDecimal getDollarrate(IDataModel model, int index) {
        DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
        String number = Optional.ofNullable(rowEntity.getDynamicObject(TRADECURRENCY)).map(s -> s.getString("number")).orElse("");
        return USD.equals(number) ? rowEntity.getBigDecimal(DEALRATE) : BigDecimal.ZERO;
    }

    /**
     * Empties the in-memory collection, then deletes the entry data through the model.
     */
    private void clearEntry(String entryName) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryName);
        entryentity.clear();
        this.getModel().deleteEntryData(entryName);
    }

    /**
     * Limits both declaration pickers to declarations of the current org with billstatus C; with
     * no org chosen the filter uses id 0.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        customQFilters.add(new QFilter("org", "=", orgId));
        customQFilters.add(new QFilter("billstatus", "=", "C"));
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Rebuilds the exportgoodsno choices from the export rows' goodsecdnum values after a
        // declaration is picked.
        this.setEntityBGDH(this.getModel().getEntryEntity("outentryentity").stream().map(s -> s.getString("goodsecdnum")).collect(Collectors.toList()));
        //对应发票分录的出口硬件代码、税率、征退率重置
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
        // Invoice rows lose their export code and both rates, since the export rows they pointed
        // to may have changed; a code must be chosen again.
        if (entryEntity != null && entryEntity.size()>0) {
            entryEntity.stream().forEach(s ->{
                s.set("exportgoodsno","");
                s.set("taxrateprop", BigDecimal.ZERO);
                s.set("edrateprop", BigDecimal.ZERO);
            });
            this.getView().updateView(INVOICEENTRYENTITY);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        OperateOption option = source.getOption();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // For every operation, a non-empty wfRecordId parameter is passed on as a JSON string
        // under the same option key. Unlike getWfRecordId, this reads the parameter in any form
        // status.
        List<Object> successPkIds = (List<Object>) customParams.get("wfRecordId"); //流程数据源id
        if (successPkIds != null && !successPkIds.isEmpty()){//流程数据源不为空
            option.setVariableValue("wfRecordId",SerializationUtils.toJsonString(successPkIds));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // The org id goes to the invoice list as a string, or 0 when no org is chosen.
        String orgid = Optional.ofNullable((DynamicObject)this.getModel().getValue("org")).map(s -> s.getString("id")).orElse("0");
        if (INVOICE_ADD_ROW.equals(itemKey)) {
            // 获取对应发票
            DynamicObjectCollection invoiceentryentity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
            // The ids of invoice lines already on the draft go to the list as
            // selectedInvoiceDetailIds; the selection returns through closedCallBack.
            List<Long> sinvoicedetailid = invoiceentryentity.stream().map(s -> s.getLong("sinvoicedetailid")).collect(Collectors.toList());
            Map<String, Object> map = this.getCustomsObjectMap( OUT_INVOICE, sinvoicedetailid,orgid);
            PageShowCommon.showForm(ShowType.Modal, TCETR_INVOICE_LIST, this.getView(), map, this);
        }
    }

    /**
     * Builds the invoice list parameters: the type, the org id and the invoice detail ids already
     * selected.
     */
    public Map<String, Object> getCustomsObjectMap(String type,List<Long> selectedInvoiceIds,String orgid) {
        Map<String, Object> map = new HashMap(16);
        map.put("type", type);
        map.put("orgid", orgid);
        map.put("selectedInvoiceDetailIds", selectedInvoiceIds);
        return map;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Acts only on returns from the invoice list that carry data; null return data changes
        // nothing.
        if (closedCallBackEvent.getActionId().equals(TCETR_INVOICE_LIST) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> result = (Map)closedCallBackEvent.getReturnData();
            List<DynamicObject> selectedRows = (List)result.get("selectedRows");
            String type = (String)result.get("type");
            // Only the out_invoice type is applied, by appending the selected rows to the invoice
            // entry.
            if (OUT_INVOICE.equals(type)) {
                this.setEntityDetail(selectedRows, INVOICEENTRYENTITY, (model, index, object) -> {
                    this.setOutInvoiceModelValue(model, index, object);
                });
            }
        }
    }

    /**
     * Adds one row per selected record and lets the consumer fill it. An empty entry gets a batch
     * of rows at indexes 0 to n−1. Otherwise each record is appended after the last row at the
     * index createNewEntryRow returns, so existing rows are kept.
     */
    private void setEntityDetail(List<DynamicObject> selectedRows, String entryentity,ThreeConsumer<IDataModel, Integer, DynamicObject> threeConsumer) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entity = model.getEntryEntity(entryentity);
        model.beginInit();
        // 不存在分录明细需要批量新增行
        if (entity == null || entity.size() == 0) {
            model.batchCreateNewEntryRow(entryentity, selectedRows.size());
            for (int index = 0; index < selectedRows.size(); index++) {
                DynamicObject object = selectedRows.get(index);
                threeConsumer.accept(model, index, object);
            }
        }else {// 分录明细需要在最后一行创建
            for (int index = 0; index < selectedRows.size(); index++) {
                int newEntryRow = model.createNewEntryRow(entryentity);
                DynamicObject object = selectedRows.get(index);
                threeConsumer.accept(model, newEntryRow, object);
            }
        }
        model.endInit();
        this.getView().getModel().updateCache();
        this.getView().updateView(entryentity);
    }

    /**
     * Copies invoice fields by the list's field names; no rates or export code are set here, so
     * those are filled later through exportgoodsno.
     */
    private void setOutInvoiceModelValue(IDataModel model, int index, DynamicObject object){
        model.setValue("sinvoicedetailid", object.getLong("invoiceid"), index);
        model.setValue("sinvoiceno", object.getString("invoiceno"), index);
        model.setValue("sissuetime", object.getDate("issuetime"), index);
        model.setValue("sbuyername", object.getString("buyername"), index);
        model.setValue("goodsname", object.getString("goodsname"), index);
        model.setValue("specification", object.getString("specification"), index);
        model.setValue("unit", object.getString("unit"), index);
        model.setValue("num", object.getBigDecimal("num"), index);
        model.setValue("unitprice", object.getBigDecimal("unitprice"), index);
        model.setValue("amount", object.getBigDecimal("amount"), index);
        model.setValue("invoicetaxrate", object.getString("taxrate"), index);
    }

    private DynamicObject getWfRecordExportDetail(DynamicObject invoiceDetail){
        if (invoiceDetail == null) {
            return null;
        }
        // The invoice row's parent is its workflow record; the first export declaration row of
        // that record is returned, or null when it has none.
        DynamicObject wfRecord = (DynamicObject) invoiceDetail.getParent();
        DynamicObjectCollection entry = wfRecord.getDynamicObjectCollection("entry");
        if (entry == null) {
            return null;
        }
        return entry.stream().filter(o -> "tdm_export_declaration".equals(o.getString("billtype.number"))).findFirst().orElse(null);

    }

}
