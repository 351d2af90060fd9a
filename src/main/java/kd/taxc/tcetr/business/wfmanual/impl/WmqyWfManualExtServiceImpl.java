/*
 * Supplies query filters for three entries of a manual write-off form, taken from the organization
 * and three date ranges on the form's data model. addBillFilter rejects the query unless all six
 * dates are set. It then appends one organization filter and one date-range filter for the current
 * entry key, and unknown keys add nothing.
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

public class WmqyWfManualExtServiceImpl implements IWfManualExtService {
    @Override
    public void addBillFilter(String curEntryKey, String selectForm, List<QFilter> filters, Map<String, Object> queryParam) {
        IDataModel dataModel = (IDataModel) queryParam.get("model");
        DynamicObject org = (DynamicObject) dataModel.getValue("org");
        // With no organization selected, the filters fall back to id 0 instead of failing.
        Long orgId = Optional.ofNullable(org).map(s -> s.getLong("id")).orElse(0L);
        Date startdate = (Date) dataModel.getValue("startdate");
        Date enddate = (Date) dataModel.getValue("enddate");
        Date inputstartdate = (Date) dataModel.getValue("inputstartdate");
        Date inputenddate = (Date) dataModel.getValue("inputenddate");
        Date exportstartdate = (Date) dataModel.getValue("exportstartdate");
        Date exportenddate = (Date) dataModel.getValue("exportenddate");
        // All six dates are checked up front, so an empty range that the current entry does not
        // use still blocks the query.
        if(startdate==null || enddate==null || inputstartdate==null || inputenddate==null || exportstartdate==null || exportenddate==null){
            throw new KDBizException(ResManager.loadKDString("请选择查询日期范围。", "WmqyWfManualExtServiceImpl_0", "taxc-tcetr", new Object[0]));
        } else {
            // entry_a: org plus exportdate between startdate and DateUtils.getDayLast(enddate).
            if("entry_a".equals(curEntryKey)){
                filters.add(new QFilter("org", "=",orgId));
                filters.add(new QFilter("exportdate", ">=",startdate).and(new QFilter("exportdate", "<=", (enddate == null ? null : DateUtils.getDayLast(enddate)))));
            }else if("entry_b".equals(curEntryKey)){
                // entry_b still filters on org, but uses authenticate_time with the input date
                // range instead of the export range.
                filters.add(new QFilter("org", "=",orgId));
                filters.add(new QFilter("authenticate_time",">=",inputstartdate).and(new QFilter("authenticate_time","<=",(inputenddate==null ? null : DateUtils.getDayLast(inputenddate)))));
            }else if("entry_c".equals(curEntryKey)){
                // entry_c filters by taxorg rather than org, with issuetime limited to the export
                // date range.
                filters.add(new QFilter("taxorg", "=",orgId));
                filters.add(new QFilter("issuetime", ">=",exportstartdate).and(new QFilter("issuetime", "<=", (exportenddate == null ? null : DateUtils.getDayLast(exportenddate)))));
            }
        }
    }

    @Override
    public void dealFieldsValueByBiz(TableValueSetter data, String curEntryKey) {
        if("entry_a".equals(curEntryKey) || "entry_b".equals(curEntryKey) || "entry_c".equals(curEntryKey)){
        }
    }
}
