/*
 * Supplies the query filters for two entries of a manual write-off form, reading the organization
 * and four dates from the form's data model. addBillFilter checks that every date is set and hands
 * off to addEntryFilters. addEntryFilters appends one organization filter and one date-range
 * filter, chosen by the entry key.
 */
package kd.taxc.tcetr.business.wfmanual.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ScqyWfManualExtServiceImpl implements IWfManualExtService {
    @Override
    public void addBillFilter(String curEntryKey, String selectForm, List<QFilter> filters, Map<String, Object> queryParam) {
        IDataModel dataModel = (IDataModel) queryParam.get("model");
        DynamicObject org = (DynamicObject) dataModel.getValue("org");
        // With no organization selected, the filters fall back to id 0 instead of failing.
        Long orgId = Optional.ofNullable(org).map(s -> s.getLong("id")).orElse(0L);
        Date startdate = (Date) dataModel.getValue("startdate");
        Date enddate = (Date) dataModel.getValue("enddate");
        Date exportstartdate = (Date) dataModel.getValue("exportstartdate");
        Date exportenddate = (Date) dataModel.getValue("exportenddate");
        // All four dates are required even though each entry uses only one pair of them.
        if(startdate==null || enddate==null || exportstartdate==null || exportenddate==null){
            throw new KDBizException(ResManager.loadKDString("请选择查询日期范围。", "ScqyWfManualExtServiceImpl_0", "taxc-tcetr", new Object[0]));
        } else {
            addEntryFilters(curEntryKey, filters, orgId, startdate, enddate, exportstartdate, exportenddate);
        }
    }

    /**
     * entry_a is matched on org with exportdate between startdate and enddate, and entry_b on
     * taxorg with issuetime in the export date range. Any other key leaves filters unchanged. The
     * upper bound is DateUtils.getDayLast of the end date, not the raw end date.
     */
    public void addEntryFilters(String curEntryKey, List<QFilter> filters, Long orgId, Date startdate, Date enddate, Date exportstartdate, Date exportenddate) {
        if("entry_a".equals(curEntryKey)){
            filters.add(new QFilter("org", "=",orgId));
            filters.add(new QFilter("exportdate", ">=",startdate).and(new QFilter("exportdate", "<=", (enddate == null ? null : DateUtils.getDayLast(enddate)))));
        }else if("entry_b".equals(curEntryKey)){
            filters.add(new QFilter("taxorg", "=",orgId));
            filters.add(new QFilter("issuetime", ">=",exportstartdate).and(new QFilter("issuetime", "<=", (exportenddate == null ? null : DateUtils.getDayLast(exportenddate)))));
        }
    }

    @Override
    public void dealFieldsValueByBiz(TableValueSetter data, String curEntryKey) {
        if("entry_a".equals(curEntryKey) || "entry_b".equals(curEntryKey)){
        }
    }
}
