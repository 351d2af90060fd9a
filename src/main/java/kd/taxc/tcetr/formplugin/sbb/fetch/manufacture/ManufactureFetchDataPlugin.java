/*
 * Turns manufacturer export-rebate draft records into flat rows for a dynamic list, one row per
 * invoice entry of each draft. query parses the comma-separated "pkids" extend param and loads the
 * drafts. It then batch-loads every customs declaration referenced by their export entries and
 * indexes each by id. For each invoice entry it fills rates and amounts from the invoice, then
 * setValueFromOutEntry adds export details. It does this by matching the invoice's customs goods
 * number to an export entry, and that entry to a declaration line. Every row key is prefixed with
 * "tcetr_etrsc_out_detail#".
 */
package kd.taxc.tcetr.formplugin.sbb.fetch.manufacture;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class ManufactureFetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> result = new ArrayList<>();
        String pkids = (String) bussinessParamsVo.getExtendParams().get("pkids");
        // A missing or empty "pkids" param yields an empty list without any load.
        if (StringUtils.isEmpty(pkids)) {
            return result;
        }
        // Every comma-separated part must parse as a long, otherwise a NumberFormatException ends
        // the query.
        List<Long> ids = Arrays.stream(pkids.split(",")).map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] draftList = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tcetr_manufacturer_draft"));
        // Declarations are gathered for all drafts up front, so one load serves every row instead
        // of one load per invoice entry.
        Object[] exportIds = Arrays.stream(draftList).flatMap(item -> item.getDynamicObjectCollection("outentryentity").stream())
                .filter(outEntry -> outEntry.getDynamicObject("exportbasedata1") != null)
                .map(outEntry -> outEntry.getLong("exportbasedata1_id")).toArray();
        DynamicObject[] exportArr = BusinessDataServiceHelper.load(exportIds, MetadataServiceHelper.getDataEntityType("tdm_declaration_base"));
        // Keys are the string form of the id so they match the "exportbasedata1_id" string looked
        // up for each row; duplicate ids keep the first record.
        Map<String, DynamicObject> exportGroup = Arrays.stream(exportArr)
                .collect(Collectors.toMap(item -> item.getString("id"), item -> item, (k1, k2) -> k1));
        for (DynamicObject draft : draftList) {
            DynamicObject businesstypecode = draft.getDynamicObject("businesstypecode");
            DynamicObjectCollection outentryentity = draft.getDynamicObjectCollection("outentryentity");
            DynamicObjectCollection invoiceentryentity = draft.getDynamicObjectCollection("invoiceentryentity");
            // Invoice entries drive the output: a draft with no invoice entries adds no row,
            // however many export entries it has.
            for (DynamicObject invoiceObject : invoiceentryentity) {
                Map<String, Object> paramMap = new HashMap<>(32);
                // 报关单商品编号
                String goodsecdnum = invoiceObject.getString("exportgoodsno");
                paramMap.put("tcetr_etrsc_out_detail#invoiceno", invoiceObject.getString("sinvoiceno"));
                paramMap.put("tcetr_etrsc_out_detail#customsno", goodsecdnum);
                setValueFromOutEntry(exportGroup, outentryentity, paramMap, goodsecdnum);
                // Rates are stored as fractions and shown as percentages, so a tax rate of 0.13
                // becomes 13.00.
                paramMap.put("tcetr_etrsc_out_detail#taxrate", invoiceObject.getBigDecimal("taxrateprop").multiply(new BigDecimal("100")));
                paramMap.put("tcetr_etrsc_out_detail#taxrebaterate", invoiceObject.getBigDecimal("edrateprop").multiply(new BigDecimal("100")));
                paramMap.put("tcetr_etrsc_out_detail#planallocationrate", invoiceObject.getBigDecimal("planrate").multiply(new BigDecimal("100")));
                paramMap.put("tcetr_etrsc_out_detail#jsjg", invoiceObject.getBigDecimal("zcjsjg"));
                paramMap.put("tcetr_etrsc_out_detail#cljg", invoiceObject.getBigDecimal("msycljg"));
                paramMap.put("tcetr_etrsc_out_detail#bdmzhdkse", invoiceObject.getBigDecimal("mzhdkse"));
                paramMap.put("tcetr_etrsc_out_detail#mdtse", invoiceObject.getBigDecimal("mdtse"));
                paramMap.put("tcetr_etrsc_out_detail#jljgsch", "");
                paramMap.put("tcetr_etrsc_out_detail#hth", "");
                // A draft without a business type gets id 0.
                paramMap.put("tcetr_etrsc_out_detail#businesstype", Optional.ofNullable(businesstypecode).map(v -> v.getLong("id")).orElseGet(() -> 0L));
                paramMap.put("tcetr_etrsc_out_detail#remark", "");
                result.add(paramMap);
            }
        }
        return result;
    }

    /**
     * 从出口明细取值
     *
     * @param exportGroup 出口数据分组
     * @param goodsecdnum  商品编号
     */
    private void setValueFromOutEntry(Map<String, DynamicObject> exportGroup, DynamicObjectCollection outentryentity, Map<String, Object> paramMap, String goodsecdnum) {
        // Defaults go in first so that every row carries all the export keys, even when no export
        // entry or declaration matches.
        paramMap.put("tcetr_etrsc_out_detail#exportdate", "");
        paramMap.put("tcetr_etrsc_out_detail#certificateno", "");
        paramMap.put("tcetr_etrsc_out_detail#goodsno", 0L);
        paramMap.put("tcetr_etrsc_out_detail#goodsname", 0L);
        paramMap.put("tcetr_etrsc_out_detail#unit", 0L);
        paramMap.put("tcetr_etrsc_out_detail#exportamount", BigDecimal.ZERO);
        paramMap.put("tcetr_etrsc_out_detail#dollar", BigDecimal.ZERO);
        paramMap.put("tcetr_etrsc_out_detail#rmb", BigDecimal.ZERO);
        paramMap.put("tcetr_etrsc_out_detail#declaregoods", 0L);
        DynamicObject outDetailObject = getOutDetailObject(outentryentity, goodsecdnum);
        if (outDetailObject != null) {
            // Without linked declaration data the id "0" is looked up; when the map holds no
            // record for the id, the row keeps the defaults set above.
            String exportId = outDetailObject.get("exportbasedata1") != null ? outDetailObject.getString("exportbasedata1_id") : "0";
            DynamicObject exportObject = exportGroup.get(exportId);
            if (exportObject == null) {
                return;
            }
            String billno = exportObject.getString("billno");
            Date exportdate = exportObject.getDate("exportdate");
            if (exportdate != null) {
                paramMap.put("tcetr_etrsc_out_detail#exportdate", DateUtils.format(exportdate));
            }
            DynamicObjectCollection exportbasedataCollection = exportObject.getDynamicObjectCollection("entryentity");
            // 证明编号
            paramMap.put("tcetr_etrsc_out_detail#certificateno", outDetailObject.getString("dlckhwzmmh1"));
            // getOutDetailObject matched on this same field, so the value equals the invoice's
            // goods number.
            goodsecdnum = outDetailObject.getString("goodsecdnum");
            // Declaration lines are found by joining the declaration number, a "0" and the line's
            // item number.
            DynamicObject exportObj = getExportObj(billno, exportbasedataCollection, goodsecdnum);
            if (null != exportObj) {
                // 商品编号
                paramMap.put("tcetr_etrsc_out_detail#goodsno", exportObj.getDynamicObject("hscode").getLong("id"));
                // 商品名称
                paramMap.put("tcetr_etrsc_out_detail#goodsname", Optional.ofNullable(exportObj).map(v -> v.getDynamicObject("hscode").getString("name")).orElse(""));
            }
            // Unit, quantity and declared goods code fall back to 0 or zero when absent, while the
            // dollar and sales amounts are copied as stored.
            paramMap.put("tcetr_etrsc_out_detail#unit", Optional.ofNullable(outDetailObject.getDynamicObject("tradeunit")).map(v -> v.getLong("id")).orElseGet(() -> 0L));
            // 出口数量
            paramMap.put("tcetr_etrsc_out_detail#exportamount", Optional.ofNullable(outDetailObject).map(v -> v.getBigDecimal("tradeqty")).orElse(BigDecimal.ZERO));
            // 出口美元金额
            paramMap.put("tcetr_etrsc_out_detail#dollar", outDetailObject.get("exportdollar"));
            // 出口销售额
            paramMap.put("tcetr_etrsc_out_detail#rmb", outDetailObject.get("exportsellamount"));
            // 申报商品代码
            paramMap.put("tcetr_etrsc_out_detail#declaregoods", Optional.ofNullable(outDetailObject.getDynamicObject("declaregoodscode"))
                    .map(v -> v.getLong("id")).orElseGet(() -> 0L));
        }
    }

    /**
     * 获取出口数据行
     *
     * @param outEntryentity 行集合
     * @param goodsecdnum    商品编码
     * @return 数据行
     */
    private DynamicObject getOutDetailObject(DynamicObjectCollection outEntryentity, String goodsecdnum) {
        // Returns the first export entry whose "goodsecdnum" equals the given number, or null when
        // the collection is null or empty or has no match.
        if (outEntryentity == null || outEntryentity.size() == 0) {
            return null;
        }
        return outEntryentity.stream()
                .filter(item -> goodsecdnum.equals(item.getString("goodsecdnum")))
                .findFirst()
                .orElse(null);
    }

    /**
     * 获取报关单分录行，按单号 + "0" + 项号匹配商品编码
     *
     * @param billno                报关单号
     * @param entryEntityCollection 行集合
     * @param goodsecdnum           商品编码
     * @return 报关单分录行
     */
    private DynamicObject getExportObj(String billno, DynamicObjectCollection entryEntityCollection, String goodsecdnum) {
        // For example, with bill number "A1", a line with item number "3" matches goods number
        // "A103". The first matching line wins, and null means no match.
        if (entryEntityCollection == null || entryEntityCollection.size() == 0) {
            return null;
        }
        return entryEntityCollection.stream()
                .filter(item -> goodsecdnum.equals(billno + "0" + item.getString("itemno")))
                .findFirst()
                .orElse(null);
    }
}
