/*
 * Fills a popup grid with invoice detail lines for one organization and returns the rows the user
 * picks to the parent form. afterCreateNewData reads the invoice type, organization id and
 * already-selected detail ids from the show parameters, then resolves the organization's unified
 * social code. It then queries either zero-rate sim_vatinvoice lines sold by the organization, or
 * special and fully electronic invoice lines where it is buyer or seller, leaving out ids already
 * chosen. The resulting DataSet is copied into "entryentity" rows, and the OK button handler sends
 * the selected row entities plus the type back and closes the view.
 */
package kd.taxc.tcetr.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcetr.business.draft.CktsDraftService;

/**
 * @description 计提出口销售额发票明细弹框
 */
public class ChtsDraftInvoiceDetailPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ChtsDraftInvoiceDetailPlugin.class);
    private static final String RIM_INV_SPECIAL = "rim_inv_special";//增值税专票
    private static final String RIM_INV_ELECTRIC = "rim_inv_electric";//全电票
    private static final String OUT_INVOICE = "out_invoice";//销项发票

    private static final String ZZS_INVOICE = "zzs_invoice";//进项发票

    //电子普票
    private static final String SIM_VATINVOICE = "sim_vatinvoice";

    /**
     * Row cap passed to every invoice query; no single query loads more than 500000 rows.
     */
    private static final int MAX_COUNT = 500000;


    /**
     * Shared by all instances of the plugin; it supplies invoice type ids and the tax-rate display
     * text.
     */
    private static final CktsDraftService cktsDraftService = new CktsDraftService();

    public ChtsDraftInvoiceDetailPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click would not receive events from the OK button.
        super.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String type = (String) customParams.get("type");
        // orgid arrives as a string and is parsed with Long.parseLong below, so a missing or
        // non-numeric value fails there. An organization without a bastax_taxorg record gives an
        // empty social code.
        String orgid = (String) customParams.get("orgid");
        DynamicObject taxorg = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode, taxpayer",
                new QFilter[]{new QFilter("org", "=", Long.parseLong(orgid))});
        String unifiedsocialcode = Optional.ofNullable(taxorg).map(s -> s.getString("unifiedsocialcode")).orElse("");
        List<Long> selectedInvoiceDetailIds = (List<Long>) customParams.get("selectedInvoiceDetailIds");
        DataSet resultList = null;

        // The two checks are independent, but a type can equal only one constant; any other type
        // leaves resultList null.
        if (OUT_INVOICE.equals(type)) {
            resultList = getOutInvoiceDetail(unifiedsocialcode, selectedInvoiceDetailIds);
        }

        if (ZZS_INVOICE.equals(type)) {
            resultList = getZzsInvoiceDetail(unifiedsocialcode, selectedInvoiceDetailIds);
        }


        IDataModel model = this.getModel();
        // Old rows are removed before the null check, so an unknown type still ends with an empty
        // grid.
        model.deleteEntryData("entryentity");
        if (resultList == null) {
            return;
        }
        model.beginInit();
        int rowIndex = 0;
        // Counting consumes a DataSet, so the count runs on a copy that is closed at once, and
        // resultList stays unread for the row loop.
        DataSet dataSet = resultList.copy();
        int count = dataSet.count("id", false);
        dataSet.close();
        if (count == 0) {
            resultList.close();
            model.endInit();
            this.getView().updateView("entryentity");
            return;
        }
        // All rows are created in one batch and then filled by position, with rowIndex running
        // from 0 to count-1 in DataSet order.
        model.batchCreateNewEntryRow("entryentity", count);
        // For out_invoice the query returns invoicecode but not effective_tax_amount, so
        // taxAmountFlag is false. The zzs_invoice union returns both, with invoicecode null on
        // electric rows.
        boolean invoicecodeFlag = isExist(resultList.getRowMeta().getFieldNames(), "invoicecode");
        boolean taxAmountFlag = isExist(resultList.getRowMeta().getFieldNames(), "effective_tax_amount");
        while (resultList.hasNext()) {
            Row object = resultList.next();
            model.setValue("invoiceno", object.get("invoiceno"), rowIndex);
            model.setValue("issuetime", object.getDate("invoicedate"), rowIndex);
            model.setValue("buyername", object.get("buyername"), rowIndex);
            model.setValue("goodsname", object.getString("goodsname"), rowIndex);
            model.setValue("specification", object.getString("spec"), rowIndex);
            model.setValue("unit", object.getString("unit"), rowIndex);
            model.setValue("num", object.getBigDecimal("num"), rowIndex);
            model.setValue("unitprice", object.getBigDecimal("unitprice"), rowIndex);
            model.setValue("amount", object.getBigDecimal("amount"), rowIndex);
            model.setValue("remark", object.getString("remark"), rowIndex);
            model.setValue("invoiceid", object.getLong("itemsId"), rowIndex);
            model.setValue("salertaxno", object.get("salertaxno"), rowIndex);
            model.setValue("salername", object.get("salername"), rowIndex);
            // The raw tax rate is converted to display text by cktsDraftService before it is
            // stored.
            String taxrateStr = cktsDraftService.getTaxRateStr(object.get("taxrate"));
            model.setValue("taxrate", taxrateStr, rowIndex);
            if (invoicecodeFlag) {
                model.setValue("invoicecode", object.getString("invoicecode"), rowIndex);
            }
            if (taxAmountFlag) {
                model.setValue("effective_tax_amount", object.getBigDecimal("effective_tax_amount"), rowIndex);
            }
            rowIndex++;
        }
        resultList.close();
        // The effective tax amount column is shown only for zzs_invoice, the one query that
        // selects that field.
        this.getView().setVisible(ZZS_INVOICE.equals(type), "effective_tax_amount");
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Linear scan of the row meta's field names, used to skip setValue for columns a query does
     * not return.
     */
    private boolean isExist(String[] fields, String field) {
        for (String key : fields) {
            if (key.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a source entity name to its invoice-type filter, passing the codes as they stand to
     * cktsDraftService.getInvoiceTypeId. Special and electric invoices filter on invoice_type,
     * sim_vatinvoice filters on baseinvoicetype, and any other flag yields null.
     */
    private QFilter getInvoiceTypeQfilter(String flag) {
        QFilter filter = null;
        if (RIM_INV_SPECIAL.equals(flag)) {
            // 专票（代开）
            filter = new QFilter("invoice_type", "in", cktsDraftService.getInvoiceTypeId("2", "4"));
        } else if (RIM_INV_ELECTRIC.equals(flag)) {
            //全电发票
            filter = new QFilter("invoice_type", "in", cktsDraftService.getInvoiceTypeId("27"));
        } else if (SIM_VATINVOICE.equals(flag)) {
            //电子普票
            filter = new QFilter("baseinvoicetype", "in", cktsDraftService.getInvoiceTypeId("1", "3", "26"));
        }
        return filter;
    }


    /**
     * The organization may appear as buyer or as seller, joined with or. Both sources share one
     * select list, but only special invoices add invoice_code. The electric DataSet therefore gets
     * an empty invoicecode field appended, so both sides of the union end with the same column.
     */
    public DataSet getZzsInvoiceDetail(String unifiedsocialcode, List<Long> selectedInvoiceDetailIds) {
        // 去除已引入的数据
        QFilter notInIdFilter = new QFilter("items.id", "not in", selectedInvoiceDetailIds);
        QFilter filter = new QFilter("buyer_tax_no", "=", unifiedsocialcode).or(new QFilter("saler_tax_no", "=", unifiedsocialcode));
        String selectFields = "id,items.id as itemsId,invoice_no as invoiceno,effective_tax_amount ,buyer_name as buyername,saler_tax_no as salertaxno,saler_name as salername,invoice_date as invoicedate,remark" +
                ",items.goods_name as goodsname,items.unit as unit,items.num as num,items.unit_price as unitprice,items.tax_rate as taxrate,items.detail_amount as amount,items.spec_model as spec";

        DataSet specialInvoices = QueryServiceHelper.queryDataSet(RIM_INV_SPECIAL, RIM_INV_SPECIAL, selectFields + ", invoice_code as invoicecode",
                new QFilter[]{notInIdFilter, filter, getInvoiceTypeQfilter(RIM_INV_SPECIAL)}, null, MAX_COUNT);
        DataSet electricInvoices = QueryServiceHelper.queryDataSet(RIM_INV_ELECTRIC, RIM_INV_ELECTRIC, selectFields,
                new QFilter[]{notInIdFilter, filter, getInvoiceTypeQfilter(RIM_INV_ELECTRIC)}, null, MAX_COUNT);
        return specialInvoices.union(electricInvoices.addNullField("invoicecode"));
    }

    /**
     * Keeps sim_vatinvoice lines where the organization is the seller, the line tax rate is stored
     * as "0" or "0.0", and the line id is not among those already selected. effective_tax_amount
     * is not selected here.
     */
    public DataSet getOutInvoiceDetail(String unifiedsocialcode, List<Long> selectedInvoiceDetailIds) {
        // 去除已引入的数据

        QFilter notInIdFilter = new QFilter("items.id", "not in", selectedInvoiceDetailIds);
        QFilter filter = new QFilter("salertaxno", "=", unifiedsocialcode);
        // 过滤不免税的发票
        QFilter zeroFilter = new QFilter("items.taxrate", "in", Lists.newArrayList("0","0.0"));
        String selectFields = "id,items.id as itemsId,invoiceno,invoicecode,buyername,salertaxno,salername,issuetime as invoicedate,remark" +
                ",items.goodsname as goodsname,items.unit as unit,items.num as num,items.unitprice as unitprice,items.taxrate as taxrate,items.amount as amount,items.specification as spec";

        return QueryServiceHelper.queryDataSet(SIM_VATINVOICE, SIM_VATINVOICE, selectFields,
                new QFilter[]{notInIdFilter, zeroFilter, filter, getInvoiceTypeQfilter(SIM_VATINVOICE)}, null, MAX_COUNT);
    }


    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            // Selected grid indexes become full entry row entities; an empty selection shows a tip
            // and keeps the popup open.
            if (btn.getKey().equals("btnok")) {

                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中发票","ChtsDraftInvoiceDetailPlugin_0", "taxc-tcetr", new Object[0]));
                    return;
                }

                // 返回选中的行DynamicObject集合
                List<DynamicObject> entryentity = Arrays.stream(selectRows).boxed().map(index -> entryGrid.getModel().getEntryRowEntity("entryentity", index))
                        .collect(Collectors.toList());

                Map<String, Object> result = new HashMap<>(16);
                result.put("selectedRows", entryentity);
                // The original type from the show parameters is returned alongside the selected
                // rows.
                result.put("type", customParams.get("type"));
                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }

}
