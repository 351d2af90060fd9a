/*
 * Drives an export tax-refund draft bill with three grids: export goods (outentryentity), export
 * invoices (invoiceentryentity) and VAT purchase invoices (entryentity). Goods rows are built from
 * a customs declaration picked in the exportbasedata1 F7 field. Invoice rows come from a modal
 * invoice list that opens after the add-row operations and is read back in closedCallBack.
 * Association codes generated from sbny and sbpc tie rows across the grids and fill the invoiceglh
 * and zzsglh combo lists; changing sbny or sbpc regenerates and remaps them. When the form is
 * opened with a wfRecordId custom parameter, afterBindData marks datasource as "hxsc" and
 * dispatches an asynchronous job, and the job's close callback reloads the saved bill.
 */
package kd.taxc.tcetr.formplugin.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.functionalinterfaceext.ThreeConsumer;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.draft.PatchNumberService;
import kd.taxc.tcetr.business.draft.task.CktsCalcTaskClick;

/**
 * 出口退税外贸企业退（免）税明细申报表底稿
 *
 */
public class CktsDraftFormPlugin extends AbstractBillPlugIn implements AfterF7SelectListener, BeforeF7SelectListener {

    //出口发票新增行
    private static final String INVOICE_ADD_ROW = "invoiceaddrow";
    //出口发票删除行
    private static final String INVOICE_DEL_ROW = "invoicedelrow";
    //出口货物新增行
    private static final String GOODS_ADD_ROW = "goodsaddrow";
    //出口货物删除行
    private static final String GOODS_DEL_ROW = "goodsdelrow";
    //弹框标识
    private static final String TCETR_INVOICE_LIST = "tcetr_invoice_list";
    //出口发票EntryEntity标识
    private static final String INVOICEENTRYENTITY = "invoiceentryentity";
    //增值税发票EntryEntity标识
    private static final String ENTRYENTITY = "entryentity";
    //出口发票
    private static final String OUT_INVOICE = "out_invoice";
    //增值税发票
    private static final String ZZS_INVOICE = "zzs_invoice";
    //出口退免税货货物EntryEntity
    private static final String OUTENTRYENTITY = "outentryentity";
    //成交汇率
    private static final String DEALRATE = "dealrate";
    //美金汇率
    private static final String DOLLARRATE = "dollarrate";
    //美金
    private static final String USD = "USD";
    //交易币种
    private static final String TRADECURRENCY = "tradecurrency";
    //出口销售离岸金额
    private static final String EXPORTSELLAMOUNT = "exportsellamount";
    //FOB价格
    private static final String FOBPRICE = "fobprice";
    //交易金额
    private static final String TRADEAMOUNT = "tradeamount";
    //增值税购进货关联号
    private static final String ZZSGLH = "zzsglh";
    //出口发票货关联号
    private static final String INVOICEGLH = "invoiceglh";

    /**
     * Static, so one instance is shared by every form instance; it produces both the sbpc value
     * and the goods association codes.
     */
    private static PatchNumberService patchNumberService = new PatchNumberService();
    /**
     * Shared service used to load declarations and invoice details, round quantities to unit
     * precision and find a bill by billno after the job finishes.
     */
    private static CktsDraftService cktsDraftService = new CktsDraftService();

    /**
     * Registers this plugin as both the before and after F7 listener of exportbasedata1, so the
     * org filter is applied when the list opens and the goods grid is rebuilt when a declaration
     * is picked.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit exportbasedata = this.getControl("exportbasedata1");
        exportbasedata.addBeforeF7SelectListener(this);
        exportbasedata.addAfterF7SelectListener(this);
    }

    /**
     * Runs before binding, so the org license check happens before any data is shown; it is
     * skipped only when the custom param "source" equals "createdraft".
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object source = this.getView().getFormShowParameter().getCustomParam("source");
        if(!"createdraft".equals(source)) {
            LicenseCheckServiceHelper.checkOrgAuth(this.getModel(), this.getView());
        }
    }

    /**
     * 新增数据初始化
     * 生成申报年月、申报批次
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //生成申报年月，默认上一个月份
        this.getModel().setValue("sbny",  DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
        //生成申报批次
        Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org"))
                .map(s -> s.getLong("id"))
                .orElse(0L);
        // sbny is read back after being set, so the generator receives the first day of the
        // previous month; for example, opening mid-month gives the first day of the month before.
        Date sbny = (Date)this.getModel().getValue("sbny");
        // orgId falls back to 0 when no org is chosen, and the batch number is still generated;
        // the same generation runs again whenever sbny changes.
        this.getModel().setValue("sbpc", patchNumberService.generator(orgId, sbny));
    }

    /**
     * 字段改变监听
     * 主要出口货物信息的金额计算，关联号生成，以及出口发票联动增值发票
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch below is independent and matched on the changed field's name; only the
        // sbny/sbpc branch can return early.
        String name = e.getProperty().getName();
        //成交汇率改变，计算出口货物信息的金额以及FOB价格
        if(DEALRATE.equals(name)) {
            // Only the first change-set entry is read, so a single-row edit is assumed; the row is
            // used just to learn which currency the new rate belongs to.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal newValue = (BigDecimal)e.getChangeSet()[0].getNewValue();
            //根据交易币种类型，分类不同的币种
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);
            // Empty string when the edited row has no currency, in which case only rows whose
            // currency number is also empty would match.
            String number = Optional.ofNullable(entryRowEntity.getDynamicObject(TRADECURRENCY))
                    .map(s -> s.getString("number"))
                    .orElse("");
            // The new rate is pushed to every goods row with the same currency, not only the
            // edited one. For example, rows A and B in one currency and C in USD: changing A's
            // dealrate updates A and B, and C is untouched. For USD rows, dollarrate mirrors the
            // new rate as well.
            this.getModel().getEntryEntity(OUTENTRYENTITY).stream()
                    .forEach(s -> {
                        String s1 = Optional.ofNullable(s.getDynamicObject(TRADECURRENCY)).map(c -> c.getString("number")).orElse("");
                        if(s1.equals(number)) {
                            s.set(DEALRATE, newValue);
                            if(USD.equals(number)) {
                                s.set(DOLLARRATE, newValue);
                            }
                            // Example: tradeamount 1000 × dealrate 7.1 gives exportsellamount
                            // 7100.
                            s.set(EXPORTSELLAMOUNT, s.getBigDecimal(TRADEAMOUNT).multiply(s.getBigDecimal(DEALRATE)));
                            // FOB is exportsellamount ÷ dollarrate at 2 decimals, rounded half
                            // up; a zero dollarrate yields 0 instead of dividing. For a USD row
                            // at 7.1, 7100 ÷ 7.1 = 1000.00; non-USD rows
                            // keep their own dollarrate, typically 0, so their FOB becomes 0.
                            s.set(FOBPRICE, s.getBigDecimal(DOLLARRATE).compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : s.getBigDecimal(EXPORTSELLAMOUNT).divide(s.getBigDecimal(DOLLARRATE), 2, RoundingMode.HALF_UP));
                        }
                    });
            // Values were written straight onto the row objects rather than through the model, so
            // the grid must be redrawn to show them.
            this.getView().updateView(OUTENTRYENTITY);
        }

        // A dollarrate edit recomputes FOB for that row only, using its existing exportsellamount;
        // other rows and the sell amount are not touched.
        if(DOLLARRATE.equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(OUTENTRYENTITY, rowIndex);
            entryRowEntity.set(FOBPRICE, this.getFobPrice(this.getModel(), rowIndex));
            this.getView().updateView(OUTENTRYENTITY);
        }

        //增值税购进关联号发生变化，更新税率和退税率
        if(ZZSGLH.equals(name)) {
            // The new zzsglh selects the first goods row whose goodsglh matches; when none
            // matches, for example after clearing the code, null is passed and the VAT row's rates
            // are reset to zero.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String zzsglh = (String)e.getChangeSet()[0].getNewValue();
            //通过“增值税购进关联号”找到对应的出口货物。
            DynamicObject object = this.getModel().getEntryEntity(OUTENTRYENTITY).stream().filter(s -> s.getString("goodsglh").equals(zzsglh))
                    .findFirst().orElse(null);
            //获取增值税购进税率 的 退税率和税率；
            zzsGlhChangeCalc(rowIndex, object);
            // The header total must follow, because zzsGlhChangeCalc has just changed this row's
            // backamount.
            this.updateYtzzsse();
        }

        // Counts invoice rows with the same non-empty code, including the edited row, so a count
        // of 2 means another row already uses it. The warning does not undo the edit.
        if(INVOICEGLH.equals(name)) {
            //验证同一个关联号，是否关联两个出口发票，如果关联两个则提示
            String invoiceglh = (String)e.getChangeSet()[0].getNewValue();
            long count = this.getModel().getEntryEntity(INVOICEENTRYENTITY).stream()
                    .filter(s -> StringUtil.isNotEmpty(s.getString(INVOICEGLH)))
                    .filter(s -> s.getString(INVOICEGLH).equals(invoiceglh))
                    .count();
            if(count > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一个关联号不得关联两个出口发票号，请检查。", "CktsDraftFormPlugin_0", "taxc-tcetr", new Object[0]));
            }
        }

        // Both fields feed the association codes, so a change to either re-keys every grid's
        // links.
        if("sbny".equals(name) || "sbpc".equals(name)) {
            //更新申报批次值
            if("sbny".equals(name)) {
                // Changing sbny also regenerates sbpc from the current org (0 when none) and the
                // new month.
                Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org"))
                        .map(s -> s.getLong("id"))
                        .orElse(0L);
                Date sbny = (Date) this.getModel().getValue("sbny");
                this.getModel().setValue("sbpc", patchNumberService.generator(orgId, sbny));
            }

            //申报年月或者申报批次修改后，更新出口货物关联的关联号
            //更新出口货物关联号
            //更新出口发票关联号
            //更新增值税关联号
            //判断出口货物是否选中出口报关单
            if(this.getModel().getValue("exportbasedata1", 0) == null) {
                // Only the first goods row's declaration is checked; when it is empty no codes are
                // regenerated and the grids keep their old links.
                return;//未选中直接return
            }
            //重新单据字段的关联号
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(OUTENTRYENTITY);
            // A fresh code is generated for each goods row, keyed by 0-based position, which is
            // why the rows below look codes up with seq - 1 (seq is 1-based).
            Map<Integer, String> associationCode = this.getGoodsGlh(this.getModel(), entryentity.size());
            // The new codes are copied out now so the combo lists can be refilled after the grids
            // are updated.
            List<String> values = new ArrayList<>(associationCode.values());
            //解决出现重复出口发票，导致发票货关联号被覆盖的场景。
            Map<String, String> glhMap = new HashMap<>();
            // peek records the old-to-new mapping for each row before forEach overwrites that
            // row's goodsglh; reversing the two steps would lose the old codes. For example, row
            // seq 1 with old code X maps X to the code under key 0.
            entryentity.stream()
                    .peek(s -> {
                        glhMap.put(s.getString("goodsglh"), associationCode.get(s.getInt("seq") - 1));
                    })
                    .forEach(s -> s.set("goodsglh", associationCode.get(s.getInt("seq") - 1)));
            // Invoice and VAT rows are translated through the old-to-new map, so they follow their
            // goods row; a code that had no goods row becomes null.
            this.getModel().getEntryEntity(INVOICEENTRYENTITY).forEach(s -> s.set("invoiceglh", glhMap.get(s.getString(INVOICEGLH))));
            this.getModel().getEntryEntity(ENTRYENTITY).forEach(s -> s.set(ZZSGLH, glhMap.get(s.getString(ZZSGLH))));
            //刷新视图
            this.getView().updateView(OUTENTRYENTITY);
            // All three grids were changed through row objects, so each is redrawn.
            this.getView().updateView(INVOICEENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            //刷新下拉框
            this.setEntityGlh(this.getModel(), values);
        }
    }

    /**
     * 获取贸易数量，根据核销单位判定
     * @param hxdw
     * @param qty
     * @param entry
     */
    private BigDecimal getTradeQty(String hxdw, BigDecimal qty, DynamicObject entry) {
        // When hxdw is "tradeunit" the given qty is already in trade units and is returned as-is;
        // otherwise the declaration field named hxdw + "qty" supplies the quantity in that unit.
        if(!"tradeunit".equals(hxdw)) {
            //1、通过单据上 的报关单【报关单货物信息】找到对应的 【报关单货物数量】
            BigDecimal billqty = entry.getBigDecimal(hxdw + "qty");
            //2、同时也获取到对应报关单的【报关单货物信息】的【贸易数量】
            BigDecimal tradeqty = entry.getBigDecimal("tradeqty");
            //3、由上个环节的数量计算比例
            //ftje / 报关单货物数量 * 报关单货物贸易数量
            //4、再通过贸易单位计算单位转换
            BigDecimal exportQty = BigDecimal.ZERO;
            // A zero declaration quantity gives 0, which avoids dividing by zero.
            if(BigDecimal.ZERO.compareTo(billqty) != 0) {
                // The ratio is kept at 10 decimals, then scaled to trade units and rounded to the
                // trade unit's precision. Example: qty 50, billqty 200, tradeqty 1000 gives 50/200
                // = 0.25, × 1000 = 250.
                exportQty = qty.divide(billqty, 10, RoundingMode.HALF_UP).multiply(tradeqty);
                //根据单位精度处理
                exportQty = cktsDraftService.getUnitQty(exportQty, entry.getDynamicObject("tradeunit"));
            }
            return exportQty;
        }
        return qty;
    }


    /**
     * 增值税购进关联号发生变化，計算税率和退税率
     * @param rowIndex
     * @param object
     */
    private void zzsGlhChangeCalc(int rowIndex, DynamicObject object) {
        //核定退税所需金额 = 核定退税所需金额 * 退税率；
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
        // The rates come from the linked goods row's hscode, and each defaults to 0 when the row
        // has no hscode.
        if(object != null) {
            BigDecimal taxrate = Optional.ofNullable(object.getDynamicObject("hscode"))
                    .map(s -> s.getBigDecimal("taxrate"))
                    .orElse(BigDecimal.ZERO);
            BigDecimal edrate = Optional.ofNullable(object.getDynamicObject("hscode"))
                    .map(s -> s.getBigDecimal("edrate"))
                    .orElse(BigDecimal.ZERO);
            entryRowEntity.set("taxrateprop", taxrate);
            entryRowEntity.set("edrateprop", edrate);
            // backamount uses this VAT row's jsje: jsje × edrate ÷ 100 at 2 decimals, half up.
            // Example: 11300 × 13 ÷ 100 = 1469.00.
            entryRowEntity.set("backamount", entryRowEntity.getBigDecimal("jsje").multiply(edrate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
            // The unit is taken from the goods row's unit1, which was set from the declaration's
            // first unit.
            entryRowEntity.set("jhjldw", object.get("unit1"));
        } else {
            // With no linked goods row, all four derived values are reset, so the row contributes
            // 0 to ytzzsse.
            entryRowEntity.set("taxrateprop", BigDecimal.ZERO);
            entryRowEntity.set("edrateprop", BigDecimal.ZERO);
            entryRowEntity.set("backamount", BigDecimal.ZERO);
            entryRowEntity.set("jhjldw", null);
        }
    }

    /**
     * 绑定数据后处理：核销生成时调度底稿生成任务，否则刷新出口发票及出口货物信息
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Two paths: with wfRecordId the bill is filled by a background job; without it the stored
        // rows are refreshed from current invoice and declaration data.
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //获取流程特征字段，判断不为空则是由单据生成的底稿
        List<Object> successPkIds = (List<Object>)customParams.get("wfRecordId");
        if(successPkIds != null && !successPkIds.isEmpty()) {
            //生成底稿数据到单据中
            this.getModel().setValue("datasource", "hxsc");
            //获取核销单信息
            DynamicObject wfr = BusinessDataServiceHelper.loadSingle(successPkIds.get(0),
                    MetadataServiceHelper.getDataEntityType("tcetr_updownwfrecord"));
            //主业务数据
            long orgId = wfr.getLong("taxorg.id");
            // The org is set only when the first record has a positive tax org; only the first
            // record is used to find it.
            if(orgId > 0) {
                this.getModel().setValue("org", orgId);
            }
            // sbpc is written straight onto the data entity, so no property-change handling (and
            // no code remapping) runs for it.
            Date sbny = (Date) this.getModel().getValue("sbny");
            // orgname and the serialized header row ride along in customParams, which become the
            // job's parameters.
            customParams.put("orgname", wfr.getString("taxorg.name"));
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("sbpc", patchNumberService.generator(orgId, sbny));
            customParams.put("mainData", DynamicObjectSerializeUtil.serialize(new Object[]{dataEntity},dataEntity.getDynamicObjectType()));
            // The job id is the current billno; the close callback uses that id to find the saved
            // bill.
            dispatch(customParams);
            //已有单据编号时提示保存成功
            Object billno = this.getModel().getValue("billno");
            // The save notice appears only when the bill already has a number.
            if (Objects.nonNull(billno)) {
                OperatorDialogUtils.operateDialog("etrscsum", "tcetr_ckts_dgdj",
                        ResManager.loadKDString("新增保存", "CktsDraftFormPlugin_5", "taxc-tcetr", new Object[0]),
                                String.format(ResManager.loadKDString("单据（编号：%s）保存成功。", "CktsDraftFormPlugin_6", "taxc-tcetr", new Object[0]), billno));
            }
        } else {
            //更新页面出口发票信息
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
            // Collects the invoice detail ids once, so all invoices are fetched in one call
            // instead of per row.
            Set<Long> sinvoicedetailids = entryEntity.stream().map(object -> object.getLong("sinvoicedetailid")).collect(Collectors.toSet());
            Map<Long, DynamicObject> invoiceMap = cktsDraftService.getInvoiceMap(sinvoicedetailids);
            for (DynamicObject object : entryEntity) {
                long sinvoicedetailid = object.getLong("sinvoicedetailid");
                DynamicObject invoiceObj = invoiceMap.get(sinvoicedetailid);
                // Rows whose invoice is no longer found keep their stored values.
                if(invoiceObj == null) {
                    continue;
                }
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
            this.getView().updateView(INVOICEENTRYENTITY);
            // The refreshed display values should not count as user edits, so the dirty flag is
            // reset.
            this.getModel().setDataChanged(false);

            //更新出口货物信息
            DynamicObjectCollection outentryentity = this.getModel().getEntryEntity(OUTENTRYENTITY);
            // Rows without a declaration have id 0 and are dropped. When none remain the method
            // returns here, which also skips the combo-list setup and enable settings at the end.
            List<Long> primaryKeyValues = outentryentity.stream().map(o -> o.getLong("exportbasedata1.id")).filter(l -> l != 0).collect(Collectors.toList());
            if(primaryKeyValues.isEmpty()) {
                return;
            }
            DynamicObject[] exportDeclaration = cktsDraftService.getExportDeclaration(primaryKeyValues);
            // Maps declaration entry id to entry across all loaded declarations; goods rows are
            // matched through their goodsid.
            Map<Object, DynamicObject> entryentity = new HashMap<>();
            for (DynamicObject object : exportDeclaration) {
                DynamicObjectCollection ent = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject dyo : ent) {
                    entryentity.put(dyo.get("id"), dyo);
                }
            }
            DynamicObjectCollection outEntryEntity = this.getModel().getEntryEntity(OUTENTRYENTITY);
            for (DynamicObject object : outEntryEntity) {
                DynamicObject item = entryentity.get(object.get("goodsid"));
                if(item == null) {
                    continue;
                }
                object.set("goodsitemno", item.getString("itemno"));
                // tradeqty is first copied from the declaration; for "hxsc" bills it is then
                // replaced by the row's qty converted through getTradeQty.
                object.set("tradeqty", item.get("tradeqty"));

                String hxdw = object.getString("hxdw");
                if(this.isCreateFromWf()) {
                    BigDecimal qty = object.getBigDecimal("qty");
                    object.set("tradeqty", this.getTradeQty(hxdw, qty, item));
                }
                object.set("tradeunit", item.get("tradeunit"));
                object.set("tradeprice", item.get("tradeprice"));
                object.set("tradecurrency", item.get("tradecurrency"));
                object.set("tradeamount", item.get("tradeamount"));
                object.set("dcountry", item.get("dcountry"));
            }
            // Redraws the goods grid and resets the dirty flag again, for the same reason as the
            // invoice refresh above.
            this.getView().updateView(OUTENTRYENTITY);
            this.getModel().setDataChanged(false);
        }

        //初始化关联号下拉框
        DynamicObjectCollection outEntryEntity = this.getModel().getEntryEntity(OUTENTRYENTITY);
        // The combo lists offer exactly the goods rows' current codes.
        setEntityGlh(this.getModel(), outEntryEntity.stream().map(s -> s.getString("goodsglh")).collect(Collectors.toList()));
        //核销生成的底稿，报关单、数量、贸易数量列以及发票、货物的新增删除行均不可编辑
        for (int i = 0; i < outEntryEntity.size(); i++) {
            // Declaration, qty and tradeqty are locked per row for "hxsc" bills and enabled
            // otherwise.
            this.getView().setEnable(!this.isCreateFromWf(), i, new String[]{"exportbasedata1", "qty", "tradeqty"});
        }
        // Adding or deleting invoice and goods rows is likewise blocked for "hxsc" bills.
        this.getView().setEnable(!this.isCreateFromWf(), new String[]{INVOICE_ADD_ROW, INVOICE_DEL_ROW, GOODS_ADD_ROW, GOODS_DEL_ROW});
    }

    /**
     * 操作前置
     * 将流程特征字段存储到VariableValue参数中，存储到变量中，传入业务类
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Forwards the wfRecordId list as JSON to the operation so server-side handlers can see
        // it. After a successful job the list is cleared, so later operations stop sending it.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        OperateOption option = source.getOption();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Object> successPkIds = (List<Object>)customParams.get("wfRecordId");
        if(successPkIds != null && !successPkIds.isEmpty()) {
            option.setVariableValue("wfRecordId", SerializationUtils.toJsonString(successPkIds));
        }
    }

    /**
     * 操作后置
     * 新增行时弹出发票选择弹框
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Both add-row branches need an org id for the invoice list; when no org is set ("0"), no
        // dialog opens.
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        String orgid = Optional.ofNullable((DynamicObject)this.getModel().getValue("org"))
                .map(s -> s.getString("id"))
                .orElse("0");
        if("0".equals(orgid)) {
            return;//未选择组织直接返回
        }
        //出口发票新增行时的弹框
        if(INVOICE_ADD_ROW.equals(itemKey)) {
            DynamicObjectCollection invoiceentryentity = this.getModel().getEntryEntity(INVOICEENTRYENTITY);
            // Ids already in the grid are passed as selectedInvoiceDetailIds to the list form.
            List<Long> sinvoicedetailid = invoiceentryentity.stream().map(s -> s.getLong("sinvoicedetailid")).collect(Collectors.toList());

            //弹出出口发票的弹框
            Map<String, Object> map = getCustomsObjectMap(OUT_INVOICE, sinvoicedetailid, orgid);
            // Opens modally with this plugin as the callback target; the result is handled in
            // closedCallBack under the tcetr_invoice_list action.
            PageShowCommon.showForm(ShowType.Modal, TCETR_INVOICE_LIST, this.getView(), map, this);
        }

        // The goods add-row operation opens the VAT invoice list; goods rows themselves come only
        // from the declaration F7.
        if(GOODS_ADD_ROW.equals(itemKey)) {
            // Uses the VAT grid's sinvoicedetailid2, which setZzsInvoiceModelValue fills.
            DynamicObjectCollection invoiceentryentity = this.getModel().getEntryEntity(ENTRYENTITY);
            List<Long> sinvoicedetailid = invoiceentryentity.stream().map(s -> s.getLong("sinvoicedetailid2")).collect(Collectors.toList());
            //弹出 增值税发票的弹框
            Map<String, Object> map = getCustomsObjectMap(ZZS_INVOICE, sinvoicedetailid, orgid);
            PageShowCommon.showForm(ShowType.Modal, TCETR_INVOICE_LIST, this.getView(), map, this);
        }
    }

    /**
     * 生成底稿数据，异步处理
     * @param customParams
     */
    private void dispatch(Map<String, Object> customParams) {
        //获取当前应用的标识
        String appId = this.getView().getFormShowParameter().getAppId();

        // Builds a realtime job run as the current user; its id is the billno and its task class
        // and click class come from the getters below.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        //设置任务类型为实时
        jobInfo.setJobType(JobType.REALTIME);
        //获取当前登录用户ID
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        String name = this.getJobName();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String orgName = "";
        if(org != null) {
            orgName = org.getString("name");
        }
        // The job name includes the org name, blank when no org is set, while the job form caption
        // comes from getJobName.
        String jobName = String.format(ResManager.loadKDString("“%s”外贸企业退税底稿生成任务", "CktsDraftAutoCalcTask_1", "taxc-tcetr", new Object[0]), orgName);
        jobInfo.setName(jobName);
        //设置任务ID，以便能够获取进度及结果
        jobInfo.setId(this.getJobId());
        //设置任务执行process类
        jobInfo.setTaskClassname(this.getTaskClassName());
        //设置任务执行时所需参数(业务参数)
        jobInfo.setParams(customParams);
        //以下为JobForm数据设置
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        // The close callback is named "taskcloseback", which routes the job form's closing to the
        // second branch of closedCallBack.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(name);
        jobFormInfo.setCloseCallBack(closeCallBack);
        //可后台运行
        jobFormInfo.setCanBackground(true);
        //JobForm的超链接事件类名
        jobFormInfo.setClickClassName(this.getClickClassName());
        //调度JobForm（在客户端页面弹出JobForm表单）
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 设置任务执行过程名称
     * 用于异步调度页面显示
     * @return
     */
    private String getJobName() {
        return ResManager.loadKDString("出口退税外贸企业底稿生成任务", "CktsDraftFormPlugin_3", "taxc-tcetr", new Object[0]);
    }

    /**
     * 设置任务执行ID
     * 用于异步调度结果
     * @return
     */
    private String getJobId() {
        // Returns the billno, which closedCallBack later gets back as the task's job id to reload
        // the bill.
        return (String)this.getModel().getValue("billno");
    }

    /**
     * 设置任务调用者
     * 用于调度
     * @return
     */
    private String getTaskClassName() {
        // Given as a class name string and looked up by the scheduler when the job runs.
        return "kd.taxc.tcetr.business.draft.task.CktsDraftAutoCalcTask";
    }

    /**
     * 设置任务调度点击事件
     * 用于返回信息格式处理
     * @return
     */
    private String getClickClassName() {
        // Handles clicks on the job form's result link.
        return CktsCalcTaskClick.class.getName();
    }


    /**
     * 获取弹出弹框的data
     * @param type
     * @param selectedInvoiceIds
     * @param orgid
     * @return
     */
    public Map<String, Object> getCustomsObjectMap(String type, List<Long> selectedInvoiceIds, String orgid) {
        // The returned map is the custom parameter set of the invoice list form; type tells it
        // which invoice kind to show and comes back in the result.
        Map<String, Object> map = new HashMap(16);
        map.put("type", type);
        map.put("orgid", orgid);
        map.put("selectedInvoiceDetailIds", selectedInvoiceIds);
        map.put("customCaption", type.equals(OUT_INVOICE) ?
                ResManager.loadKDString("请选择增值税发票。", "CktsDraftFormPlugin_1", "taxc-tcetr", new Object[0])
                : ResManager.loadKDString("请选择增值税专用发票。", "CktsDraftFormPlugin_2", "taxc-tcetr", new Object[0]));
        return map;
    }


    /**
     * 弹出弹框回传数据
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Two callbacks share this method: the invoice list (selected rows plus type) and the
        // background job form.
        if (closedCallBackEvent.getActionId().equals(TCETR_INVOICE_LIST)) {
            if(closedCallBackEvent.getReturnData() != null) {
                Map<String, Object> result = (Map)closedCallBackEvent.getReturnData();
                List<DynamicObject> selectedRows = (List<DynamicObject>)result.get("selectedRows");
                String type = (String)result.get("type");
                if(OUT_INVOICE.equals(type)) {
                    // wfRecords is null here, so the row values come from the selected invoice
                    // itself.
                    this.setEntityDetail(selectedRows, INVOICEENTRYENTITY, (model, index, object) -> {
                        this.setOutInvoiceModelValue(model, index, object, null);
                    });
                }
                if(ZZS_INVOICE.equals(type)) {
                    // The same as above, but the selected rows go to the VAT grid, and jhsl and
                    // jsje come from the invoice's num and amount.
                    this.setEntityDetail(selectedRows, ENTRYENTITY, (model, index, object) -> {
                        this.setZzsInvoiceModelValue(model, index, object, null);
                    });
                }
            }

        }else if(StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            // The job form may close without a result, for example while running in the
            // background; then nothing is done.
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData == null) {
                return;
            }
            if(returnData instanceof Map) {
                Map<String, Object> result = (Map)returnData;
                if(result.containsKey("taskinfo")) {
                    String taskInfoStr = (String)result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        // Only a finished task is handled; its data is a JSON map with "message"
                        // and "success" strings.
                        if(taskInfo.isTaskEnd()) {
                            //返回主键值
                            String jobId = taskInfo.getJobId();
                            String data = taskInfo.getData();
                            Map<String, String> customs = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
                            String message = customs.get("message");
                            String success = customs.get("success");
                            // Success is the exact string "true"; any other value shows the
                            // message as an error.
                            if(Boolean.TRUE.toString().equals(success)) {
                                //任务执行成功，刷新单据
                                DynamicObject one = cktsDraftService.queryOneByBillno(jobId);
                                BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
                                // Clearing wfRecordId makes the reload take the normal path in
                                // afterBindData. The form is then pointed at the saved bill's id
                                // in edit status before refreshing.
                                billShowParameter.setCustomParam("wfRecordId", null);
                                billShowParameter.setPkId(one.getLong("id"));
                                this.getModel().setValue("id", one.getLong("id"));
                                billShowParameter.setBillStatus(BillOperationStatus.EDIT);
                                billShowParameter.setStatus(OperationStatus.EDIT);
                                this.getView().invokeOperation("refresh");
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s取数完成", "CktsDraftFormPlugin_4", "taxc-tcetr", new Object[0]), message));
                            } else {
                                this.getView().showErrorNotification(message);
                            }
                            // The "releaseTask" page-cache flag is set after either outcome.
                            this.getPageCache().put("releaseTask", "true");
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置添加报关单的弹框过滤条件
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits the declaration list to the current org (0 when none is chosen) and to billstatus
        // "C".
        Long orgId = Optional.ofNullable((DynamicObject)this.getModel().getValue("org"))
                .map(s -> s.getLong("id"))
                .orElse(0L);
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        customQFilters.add(new QFilter("org", "=", orgId));
        customQFilters.add(new QFilter("billstatus", "=", "C"));
    }

    /**
     * 设置选择报关单后，新增出口货物的行数据
     * @param afterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        //出口退税外贸企业退（免）税明细申报表底稿新增行之后，默认出口货物信息必须来源于“出口退免税报关单申报”
        Long primaryKeyValue = this.getExportBaseDataF7Id(afterF7SelectEvent);
        // An id of 0 means the field was cleared, so every goods row is removed.
        if(primaryKeyValue == 0L) {
            this.getModel().deleteEntryData(OUTENTRYENTITY);
            return;
        }
        DynamicObject exportDeclaration = cktsDraftService.getExportDeclaration(primaryKeyValue);
        if(exportDeclaration == null) {
            return;
        }
        DynamicObjectCollection entryentity = exportDeclaration.getDynamicObjectCollection("entryentity");
        //生成关联号
        Map<Integer, String> associationCode = getGoodsGlh(this.getModel(), entryentity.size());
        IDataModel model = this.getModel();
        // The grid is replaced, not merged: existing goods rows are deleted and one row is created
        // per declaration entry, in entry order.
        model.beginInit();
        model.deleteEntryData(OUTENTRYENTITY);
        model.batchCreateNewEntryRow(OUTENTRYENTITY, entryentity.size());
        for (int index = 0; index < entryentity.size(); index++) {
            this.setOutGoodsInfo(exportDeclaration, model, index, entryentity.get(index), associationCode, null);
        }
        model.endInit();
        // After the batch, the cache and the grid are refreshed explicitly so the rebuilt rows
        // show.
        this.getView().getModel().updateCache();
        this.getView().updateView(OUTENTRYENTITY);
        //设置关联号下拉框
        List<String> values = associationCode.entrySet().stream().map(s -> s.getValue()).collect(Collectors.toList());
        this.setEntityGlh(this.getModel(), values);
        //清空出口发票和增值税发票网格中的关联号及税率等信息
        this.clearGlhData();
    }

    /**
     * 清空出口发票网格中的关联号，以及增值税发票网格中的关联号、税率、退税率和退税额
     */
    public void clearGlhData() {
        // Clears only the invoice rows' codes; the VAT rows below also lose their rates and refund
        // amounts.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(INVOICEENTRYENTITY);
        if(entryEntity != null && entryEntity.size() > 0) {
            entryEntity.stream().forEach(s -> s.set(INVOICEGLH, ""));
            this.getView().updateView(INVOICEENTRYENTITY);
        }
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
        if(entity != null && entity.size() > 0) {
            entity.stream().forEach(s -> {
                s.set(ZZSGLH,"");
                s.set("taxrateprop", BigDecimal.ZERO);
                s.set("edrateprop", BigDecimal.ZERO);
                s.set("backamount", BigDecimal.ZERO);
            });
            this.getView().updateView(ENTRYENTITY);
            //更新已退增值税税额
            this.updateYtzzsse();
        }
    }

    /**
     * 更新已退增值税税额值
     */
    private void updateYtzzsse() {
        // Refreshes the cache, then sums backamount over all VAT rows; an empty grid yields 0.
        // Example: 1469.00 + 260.00 = 1729.00.
        this.getModel().updateCache();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal ytzzsse = entryEntity.stream()
                .map(entry -> entry.getBigDecimal("backamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        this.getModel().setValue("ytzzsse", ytzzsse);
        this.getView().updateView("ytzzsse");
    }

    /**
     * 获取报关单选中后的ID
     * @param afterF7SelectEvent
     * @return
     */
    private Long getExportBaseDataF7Id(AfterF7SelectEvent afterF7SelectEvent) {
        // A row picked in the list wins; otherwise typed input is parsed as an id, and
        // Long.parseLong throws NumberFormatException on non-numeric text.
        ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
        String inputValue = (String)afterF7SelectEvent.getInputValue();
        if(listSelectedRow != null) {
            return (Long)listSelectedRow.getPrimaryKeyValue();
        }
        if(StringUtil.isNotEmpty(inputValue)) {
            return Long.parseLong(inputValue);
        }
        // 0 signals "nothing selected", which afterF7Select treats as clearing the goods grid.
        return 0L;
    }

    /**
     * 将选中的发票行写入分录，已有数据时逐行追加
     * @param selectedRows
     * @param entryentity
     * @param threeConsumer
     */
    private void setEntityDetail(List<DynamicObject> selectedRows, String entryentity, ThreeConsumer<IDataModel, Integer, DynamicObject> threeConsumer) {
        // An empty grid gets all rows batch-created at indexes 0 to n-1. Otherwise each selection
        // is appended and the consumer receives the new row's index; for example, with 3 existing
        // rows, 2 selections fill indexes 3 and 4.
        IDataModel model = this.getModel();
        //原有的entryentity
        DynamicObjectCollection entity = model.getEntryEntity(entryentity);
        model.beginInit();
        if(entity == null || entity.size() == 0) {//没有合并 ，直接赋值
            model.batchCreateNewEntryRow(entryentity, selectedRows.size());
            for (int index = 0; index < selectedRows.size(); index++) {
                DynamicObject object = selectedRows.get(index);
                threeConsumer.accept(model, index, object);
            }
        } else {//存在数据合并
            for (int index = 0; index < selectedRows.size(); index++) {
                int newEntryRow = model.createNewEntryRow(entryentity);
                DynamicObject object = selectedRows.get(index);
                threeConsumer.accept(model, newEntryRow, object);
            }
        }
        model.endInit();
        // Rows were filled inside an init block, so the cache and the grid are refreshed
        // explicitly.
        this.getView().getModel().updateCache();
        this.getView().updateView(entryentity);
    }

    /***
     * 设置增值税发票EntryEntity的字段值
     * @param model
     * @param index
     * @param object
     * @param wfRecords
     */
    private void setZzsInvoiceModelValue(IDataModel model, int index, DynamicObject object, List<DynamicObject> wfRecords) {
        //税率
        String taxrateStr = object.getString("taxrate");
        // With write-off records, the tax rate is reformatted by the service and invoiceqty and
        // jsje are the sums of the records' qty and ftje. Without them, jhsl and jsje take the
        // invoice's num and amount.
        if(wfRecords != null && !wfRecords.isEmpty()) {
            //税率
            taxrateStr = cktsDraftService.getTaxRateStr(object.get("taxrate"));
            //可用份数
            model.setValue("invoiceqty", wfRecords.stream().map(o -> o.getBigDecimal("qty")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), index);
            //价税合计
            model.setValue("jsje", wfRecords.stream().map(o -> o.getBigDecimal("ftje")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO), index);
        } else {
            //核定退税所需份数
            model.setValue("jhsl", object.getBigDecimal("num"), index);
            //核定退税所需金额
            model.setValue("jsje", object.getBigDecimal("amount"), index);
        }
        //购进凭证号
        model.setValue("jhpzh", object.getString("invoicecode") + object.getString("invoiceno"), index);
        // jhpzh is invoicecode followed by invoiceno. sinvoicedetailid2 keeps the invoice id,
        // which afterDoOperation passes back to the list as already selected.
        model.setValue("sinvoicedetailid2", object.getLong("invoiceid"), index);
        //供货方纳税人识别号
        model.setValue("ghfnsrsbh", object.getString("salertaxno"), index);
        //供货方名称
        model.setValue("ghfmc", object.getString("salername"), index);
        //开票日期
        model.setValue("kprq", object.getDate("issuetime"), index);
        //商品名称
        model.setValue("spmc", object.getString("goodsname"), index);
        //购进货单位
        model.setValue("invoiceunit", object.getString("unit"), index);
        //核定退税所需单位
        model.setValue("zzsunit", object.getString("unit"), index);
        //增值税税率
        model.setValue("zzstaxrate", taxrateStr, index);
    }

    /***
     * 设置出口发票EntryEntity的字段值
     * @param model
     * @param index
     * @param object
     * @param wfRecords
     */
    private void setOutInvoiceModelValue(IDataModel model, int index, DynamicObject object, List<DynamicObject> wfRecords) {
        //税率
        String taxrateStr = object.getString("taxrate");
        // With write-off records, sale date, buyer and goods name come from the first record;
        // otherwise they come from the invoice.
        if(wfRecords != null && !wfRecords.isEmpty()) {
            DynamicObject wfRecord = wfRecords.get(0);
            //税率
            taxrateStr = cktsDraftService.getTaxRateStr(object.get("taxrate"));
            //销售日期
            model.setValue("sissuetime", wfRecord.getDate("billdate"), index);
            //购货单位名称
            model.setValue("sbuyername", wfRecord.getString("trade"), index);
            //货物或应税劳务名称
            model.setValue("goodsname", wfRecord.getString("goodsname"), index);
        } else {
            model.setValue("sissuetime", object.getDate("issuetime"), index);
            model.setValue("sbuyername", object.getString("buyername"), index);
            model.setValue("goodsname", object.getString("goodsname"), index);
        }
        model.setValue("sinvoiceno", object.getString("invoiceno"), index);
        // This id is what afterBindData uses to refresh the row, and what the add-row dialog
        // receives as already selected.
        model.setValue("sinvoicedetailid", object.getLong("invoiceid"), index);
        //规格型号
        model.setValue("specification", object.getString("specification"), index);
        //计量单位
        model.setValue("unit", object.getString("unit"), index);
        //数量
        model.setValue("num", object.getBigDecimal("num"), index);
        //单价
        model.setValue("unitprice", object.getBigDecimal("unitprice"), index);
        //金额
        model.setValue("amount", object.getBigDecimal("amount"), index);
        //税率
        model.setValue("invoicetaxrate", taxrateStr, index);
    }

    /**
     * 设置出口退免税货物信息
     * @param exportDeclaration
     * @param model
     * @param index
     * @param object
     * @param associationCode
     * @param wfRecord
     */
    public void setOutGoodsInfo(DynamicObject exportDeclaration, IDataModel model, int index, DynamicObject object, Map<Integer, String> associationCode, List<DynamicObject> wfRecord) {
        // By default fobprice takes the declaration's mylaj and goodsitemno the entry's itemno.
        // With write-off records, goodsitemno takes the first record's invoicecode, and qty,
        // exportqty, tradeqty and fobprice become sums over all records.
        String itemno = object.getString("itemno");
        //FOB价格(原币) mylaj
        model.setValue("fobprice", object.get("mylaj"), index);
        //贸易数量
        model.setValue("tradeqty", object.get("tradeqty"), index);
        //由核销记录生成
        if(wfRecord != null && !wfRecord.isEmpty()) {
            //记账凭证号 invoicecode
            itemno = wfRecord.get(0).getString("invoicecode");
            // Example: records with qty 10 and 15 and ftje 300 and 450 give qty 25 and fobprice
            // 750.
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal ftje = BigDecimal.ZERO;
            for (DynamicObject obj : wfRecord) {
                qty = qty.add(obj.getBigDecimal("qty"));
                ftje = ftje.add(obj.getBigDecimal("ftje"));
            }
            //报关单货物数量
            model.setValue("qty", qty, index);
            model.setValue("fobprice", ftje, index);
            model.setValue("exportqty", qty, index);
            model.setValue("tradeqty", qty, index);
        }
        //商品编码
        model.setValue("goodsid", object.getLong("id"), index);
        //商品序号
        model.setValue("goodsitemno", itemno, index);
        //HS编码
        model.setValue("hscode", object.get("hscode"), index);
        //贸易单位
        model.setValue("tradeunit", object.get("tradeunit"), index);
        //货物贸易单价
        model.setValue("tradeprice", object.get("tradeprice"), index);
        //交易币种
        model.setValue("tradecurrency", object.get("tradecurrency"), index);
        //交易金额
        model.setValue("tradeamount", object.get("tradeamount"), index);
        //目的国地区
        model.setValue("dcountry", object.get("dcountry"), index);
        //美金汇率
        model.setValue("dollarrate", this.getDollarrate(model, index), index);
        //出口销售离岸金额
        BigDecimal exportsellamount = this.getExportsellamount(model, index);
        // dollarrate and exportsellamount read this row's currency and amount back from the model,
        // so they must stay after the tradecurrency and tradeamount writes; both also use the
        // row's dealrate.
        model.setValue("exportsellamount", exportsellamount, index);
        //出口货物关联号
        model.setValue("goodsglh", associationCode.get(index), index);
        //出口报关单号
        model.setValue("exportbasedata1", exportDeclaration.getLong("id"), index);
        //出口报关单商品序号
        String exportdata = Optional.ofNullable((DynamicObject)model.getValue("exportbasedata1", index))
                .map(s -> s.getString("billno"))
                .orElse("");
        // The billno is read back from the declaration just assigned, empty when it cannot be
        // resolved. Example: billno "B1" and itemno "3" give "B103".
        model.setValue("goodsecdnum", exportdata + "0" + itemno, index);
        //出口日期
        model.setValue("ckrq1", exportDeclaration.getDate("exportdate"), index);
        //根据报关单商品信息的单位判断（ 第一单位）范围 unit1卡控
        model.setValue("unit1", object.get("firstunit"), index);

        //核销生成或非首行时，报关单和贸易数量不可编辑
        if(this.isCreateFromWf() || index > 0) {
            // For "hxsc" bills, and for every row after the first, the declaration and tradeqty
            // are locked for that row.
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"exportbasedata1", "tradeqty"});
        }
    }

    /**
     * 美金汇率
     * 如果币种是美金，这里自动取出口货物中的成交汇率
     * @param model
     * @param index
     * @return
     */
    private BigDecimal getDollarrate(IDataModel model, int index) {
        // Returns the row's dealrate only when its currency number is exactly "USD"; any other or
        // missing currency gives 0, which makes FOB 0.
        DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
        String number = Optional.ofNullable(rowEntity.getDynamicObject(TRADECURRENCY))
                .map(s -> s.getString("number"))
                .orElse("");
        if(USD.equals(number)) {
            return rowEntity.getBigDecimal(DEALRATE);
        } else {
            return BigDecimal.ZERO;
        }
    }


    /**
     * 根据申报年月和申报批次，生成出口货物的“关联号”
     * @param model
     * @param size
     * @return
     */
    private Map<Integer, String> getGoodsGlh(IDataModel model, int size) {
        // Codes depend only on sbny, sbpc and the count, so a change to either field needs the
        // full remap done in propertyChanged.
        Date sbny = (Date) model.getValue("sbny");
        String sbpc = (String) model.getValue("sbpc");
        return patchNumberService.getAssociationCode(sbny, sbpc, size);
    }

    /**
     * 给页面的下拉框设置值
     * @param model
     * @param codes
     */
    private void setEntityGlh(IDataModel model, List<String> codes) {
        // Both combo fields get the same item list, each code serving as both caption and value,
        // and it replaces whatever items they had.
        ComboEdit invoiceglh = this.getControl(INVOICEGLH);
        ComboEdit zzsglh = this.getControl(ZZSGLH);

        List<ComboItem> goodsglh = codes.stream()
                .map(s -> new ComboItem(new LocaleString(s), s))
                .collect(Collectors.toList());
        invoiceglh.setComboItems(goodsglh);
        zzsglh.setComboItems(goodsglh);
    }


    /**
     * FOB价格
     * 出口销售离岸金额/美金汇率
     * @param model
     * @param index
     * @return
     */
    private BigDecimal getFobPrice(IDataModel model, int index) {
        // A null or zero dollarrate gives 0; otherwise 2 decimals, half up, as in the bulk
        // recalculation in propertyChanged.
        DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
        BigDecimal dollarrate = rowEntity.getBigDecimal(DOLLARRATE);
        if(dollarrate == null || dollarrate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            return rowEntity.getBigDecimal(EXPORTSELLAMOUNT).divide(rowEntity.getBigDecimal(DOLLARRATE),2, RoundingMode.HALF_UP);
        }
    }

    /**
     * 出口销售离岸金额
     * 交易金额 * 成交汇率
     * @param model
     * @param index
     * @return
     */
    private BigDecimal getExportsellamount(IDataModel model, int index) {
        // Example: tradeamount 500 × dealrate 6.9 = 3450; the product keeps full scale without
        // rounding.
        DynamicObject rowEntity = model.getEntryRowEntity(OUTENTRYENTITY, index);
        return rowEntity.getBigDecimal(TRADEAMOUNT).multiply(rowEntity.getBigDecimal(DEALRATE));
    }

    /**
     * 判断是通过核销生成的底稿
     * @return true 核销，false 直接新增
     */
    private boolean isCreateFromWf() {
        // "hxsc" is written to datasource only in afterBindData when wfRecordId is present, so
        // later edits and reloads of such a bill keep the locked behaviour.
        return "hxsc".equals(this.getModel().getValue("datasource"));
    }
}
