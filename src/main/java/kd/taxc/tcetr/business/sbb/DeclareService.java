/*
 * Data access for the export tax refund declaration main entity and its related tables. Query
 * helpers look up declaration rows by organisation, month, batch and type, or find the latest row
 * for a declare status. getWorkProcess tells DeclareQueryListService whether an enabled workflow
 * definition exists for an entity. updateData is the direct-write path for its billstatus changes.
 * deleteReportByFilter removes declarations and the tables listed by a template type, and
 * exportSheetResult turns one declaration and its two detail collections into a multi-sheet Excel
 * file in the temporary file cache, returning its URL.
 */
package kd.taxc.tcetr.business.sbb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;
import kd.taxc.bdtaxr.common.dto.Sheet;
import kd.taxc.bdtaxr.common.util.bean.BeanUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExportExcelUtils;

import org.apache.commons.collections.CollectionUtils;

public class DeclareService {
    /**
     * Entity read by every query helper in this class.
     */
    private static final String ENTITY = "tcetr_declare_main";
    /**
     * Columns returned by queryDeclareMain and getDeclareMain; it lists both reference fields and
     * their matching _id columns.
     */
    private static final String selectFields = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime," +
            "createtime,org,type,skssqq,skssqz,month,batchno,sourcetype,declarestatus,sbtse,nsrsbh,nsrmc,zzsamount," +
            "xfsamount,declarer,declaredate,templateid,ewblxh,mdtsehj,ytse,mdse,mdtse,creator_id,modifier_id," +
            "auditor_id,org_id,declarer_id";
    private static final Log logger = LogFactory.getLog(DeclareService.class);

    /**
     * 按税务组织、申报日期、批次号和类型查询申报表
     *
     * @param orgId  税务组织id
     * @param month  申报日期
     * @param batchno  批次号
     * @param type  是否零申报
     * @return 申报表主表数据
     */
    public static DynamicObject queryDeclareMain(Long orgId, Date month,String batchno,String type) {
        // All four filters must hold together, and queryOne yields a single row.
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("month", "=", month);
        QFilter q3 = new QFilter("batchno", "=", batchno);
        QFilter q4 = new QFilter("type", "=", type);
        return QueryServiceHelper.queryOne(ENTITY,
                selectFields,
                new QFilter[]{q1, q2,q3,q4});
    }

    /**
     * Same lookup as queryDeclareMain without the batch number, so when a month has several
     * batches only one row comes back.
     */
    public static DynamicObject getDeclareMain(Long orgId, Date month,String type) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("month", "=", month);
        QFilter q3 = new QFilter("type", "=", type);
        return QueryServiceHelper.queryOne(ENTITY,
                selectFields,
                new QFilter[]{q1, q2,q3});
    }
    /**
     * Returns only month and batchno of the most recently created row for the organisation with
     * the given declare status, or null when there is none.
     */
    public static DynamicObject queryLastDeclareMain(Long orgId, String declarestatus) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("declarestatus", "=", declarestatus);
        DynamicObjectCollection objects = QueryServiceHelper.query(ENTITY,
                "month,batchno",
                new QFilter[]{q1, q2},"createtime desc");
        if(CollectionUtils.isEmpty(objects)){
            return null;
        }
        return objects.get(0);

    }
    /**
     * Looks for a workflow definition bound to the entity through entrabill with enable set to
     * "enable" and returns just its id. DeclareQueryListService.submit treats null as no workflow.
     */
    public static DynamicObject getWorkProcess(String entryName){
        QFilter qFilter1 = new QFilter("entrabill", "=", entryName);
        QFilter qFilter2 = new QFilter("enable", "=", "enable");
        return QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[]{qFilter1,qFilter2});
    }

    /**
     * Maps submit to B, unsubmit to A, audit to C and unaudit to A; for example, a record in B
     * with key audit ends in C. Whatever the key, each record also gets the current user as
     * auditor and modifier and the current time as audit and modify time. A key outside the four
     * leaves billstatus unchanged but still sets these fields. All records are saved in one call.
     */
    public static void updateData(List<DynamicObject> updateList,String operationKey){
        String billstatus = "billstatus";
        for (DynamicObject obj : updateList) {
            if(StringUtils.equals(DeclareQueryListService.SUBMIT, operationKey)){
                obj.set(billstatus, "B");
            }
            if(StringUtils.equals(DeclareQueryListService.UNSUBMIT, operationKey)){
                obj.set(billstatus, "A");
            }
            if(StringUtils.equals(DeclareQueryListService.AUDIT, operationKey)){
                obj.set(billstatus, "C");
            }
            if(StringUtils.equals(DeclareQueryListService.UNAUDIT, operationKey)){
                obj.set(billstatus, "A");
            }
            obj.set("auditdate", new Date());
            obj.set("auditor", RequestContext.get().getUserId());
            obj.set("modifier", RequestContext.get().getUserId());
            obj.set("modifytime", new Date());
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
    }

    /**
     * 删除报表
     * @param templateTypeId 模板类型ID
     * @param filter 需要删除的主表数据的过滤条件
     */
    public static void deleteReportByFilter ( String templateTypeId, QFilter filter) {
        // 根据模板类型ID获取实体全称
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tpo_template_type");
        // maintable names the main entity to query, and the type's entryentity rows list every
        // entity whose data makes up one report.
        String mainTable = typeObject.getString("maintable");

        //查询需要删除的主表数据
        DynamicObjectCollection collection = QueryServiceHelper.query(mainTable, "id", new QFilter[]{filter});
        // No matching main rows means there is nothing to delete.
        if(collection == null || collection.isEmpty()){
            return;
        }

        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject dObject: collection) {
            String mainId = dObject.getString("id");
            // Rows of the other listed entities point to the main row through sbbid.
            QFilter sbbIdFilter = new QFilter("sbbid", "=", dObject.getString("id"));
            // If the template type lists no entities, nothing is deleted, not even the main row.
            // The main row is removed only when the main table itself appears in the list.
            if(entityList != null && !entityList.isEmpty()){
                for (DynamicObject dobj : entityList) {
                    String entityId = dobj.getString("entityid");
                    if(mainTable.equals(entityId)){
                        //删除申报表主表
                        DeleteServiceHelper.delete(mainTable,new QFilter[]{new QFilter("id", "=", Long.parseLong(mainId))});
                    }else{
                        DeleteServiceHelper.delete(entityId, new QFilter[] {sbbIdFilter});
                    }
                }
            }
        }
    }

    /**
     * 导出申报表为Excel
     * @param sbb 申报表数据
     * @return 临时文件下载地址
     */
    public String exportSheetResult(DynamicObject sbb) {
        // Returns null for a null declaration or when no Excel file is produced; otherwise it
        // returns the URL of the file saved in the temporary file cache.
        if (sbb == null) {
            return null;
        }
        List<MultipleSheetPropety> multipleData = new ArrayList<>(8);
        // The single declaration is wrapped in a collection because the DTO converter takes a
        // collection; the result becomes the basic information sheet.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(sbb);
        List<? extends BaseRowModel> baseInfo = BeanUtils.dynamicToDto(
                "kd.taxc.tcetr.common.dto.TcetrWmqyDeclareBaseInfoExportDto", null, collection, "", collection.getDynamicObjectType());
        // A sheet is added only when its converted list is non-empty, so indexes 1, 2 and 3 stay
        // fixed while an empty section is simply left out.
        if(CollectionUtils.isNotEmpty(baseInfo)) {
            addMutipleSheetProperty(multipleData, baseInfo, 1, ResManager.loadKDString("基本信息", "DeclareService_0", "taxc-tcetr", new Object[0]));
        }

        // entryentity holds the export detail rows and entryentity1 the purchase detail rows, and
        // each goes to its own sheet.
        DynamicObjectCollection outEntry = sbb.getDynamicObjectCollection("entryentity");
        List<? extends BaseRowModel> outData = BeanUtils.dynamicToDto(
                "kd.taxc.tcetr.common.dto.TcetrWmqyDeclareOutDetailEntryExportDto", null, outEntry, "", outEntry.getDynamicObjectType());
        if(CollectionUtils.isNotEmpty(outData)) {
            addMutipleSheetProperty(multipleData, outData, 2, ResManager.loadKDString("外贸企业出口退税出口明细申报表", "DeclareService_1", "taxc-tcetr", new Object[0]));
        }

        DynamicObjectCollection inEntry = sbb.getDynamicObjectCollection("entryentity1");
        List<? extends BaseRowModel> inData = BeanUtils.dynamicToDto(
                "kd.taxc.tcetr.common.dto.TcetrWmqyDeclareInDetailEntryExportDto", null, inEntry, "", inEntry.getDynamicObjectType());
        if(CollectionUtils.isNotEmpty(inData)) {
            addMutipleSheetProperty(multipleData, inData, 3, ResManager.loadKDString("外贸企业出口退税进货明细申报表", "DeclareService_2", "taxc-tcetr", new Object[0]));
        }

        File file = ExportExcelUtils.exportExcelWithMultipleSheet(multipleData, null);
        if(file == null){
            return null;
        }
        String title = ResManager.loadKDString("外贸企业出口退税申报表", "DeclareService_3", "taxc-tcetr", new Object[0]);
        // The name is the title, an underscore, the organisation name, the month as YYYYMM,
        // another underscore and the batch number; ".xlsx" is added when saving.
        String fileName = title+"_" + sbb.getString("org.name") + DateUtils.format(sbb.getDate("month"), DateUtils.YYYYMM)+"_"+sbb.getString("batchno");
        FileInputStream fis = null;
        String urls;
        try {
            // Any failure reading the file or saving it to the cache is rethrown as a
            // KDBizException wrapping the original exception. The stream is closed in finally, and
            // a failure to close is only logged.
            fis = new FileInputStream(file);
            urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", fis, 5000);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        return urls;
    }

    /**
     * Wraps one data list in a sheet with the given index and name and automatic column width,
     * then appends it to multipleData.
     */
    private void addMutipleSheetProperty(List<MultipleSheetPropety> multipleData, List<? extends BaseRowModel> data, int index, String sheetName){
        MultipleSheetPropety multipleSheet = new MultipleSheetPropety();

        multipleSheet.setData(data);
        Sheet sheet = new Sheet(index, 0);
        sheet.setSheetName(sheetName);
        sheet.setAutoWidth(Boolean.TRUE);
        multipleSheet.setSheet(sheet);
        multipleData.add(multipleSheet);
    }
}
