/*
 * Validates distribution-rate bills on save. Each bill needs both validity dates, a start on the
 * first of a month, an end on the last day of a month, and a start no later than its end. No other
 * bill of the same org may have a validity range that overlaps it. The overlap is found by
 * querying the operation's own entity and excluding the bill's id. After the checks, the dates on
 * the entity are rewritten to month start and month end, even when errors were added. Days are
 * read in the JVM's default time zone.
 */
package kd.taxc.tcetr.opplugin.feed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 分配比例单据保存操作的校验
 */
public class DistributionRateSaveValidator extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject currentObj = dataEntity.getDataEntity();

                    // The bill's own id is passed to the overlap query, so a bill that is saved
                    // again does not clash with itself.
                    long currentId = currentObj.getLong("id");
                    // A bill without org falls back to 0, so the overlap query then compares it
                    // only with bills whose org id is 0.
                    Long orgId = Optional.ofNullable(currentObj.getDynamicObject("org"))
                            .map(s -> s.getLong("id")).orElseGet(() -> 0L);
                    //有效期始
                    Date startdate = currentObj.getDate("startdate");
                    //有效期止
                    Date enddate = currentObj.getDate("enddate");

                    // With either date missing, every other check and the date rewrite are skipped
                    // for this bill.
                    if (startdate==null || enddate ==null){
                       addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起或止不能为空，请选择日期。","DistributionRateSaveValidator_1",
                               "taxc-tcetr", new Object[]{}));
                    }else{

                        LocalDate startdateLocalDate = date2LocalDate(startdate);
                        int start = startdateLocalDate.getDayOfMonth();
                        // firstDay is always 1, because it is taken from the first day of the next
                        // month. The test therefore only passes when the start is the 1st: day 15
                        // gives 15 vs 1 and fails.
                        int firstDay =  startdateLocalDate.with(TemporalAdjusters.firstDayOfNextMonth()).getDayOfMonth();
                        LocalDate enddateLocalDate = date2LocalDate(enddate);
                        // For example, an end on the 30th of a 31-day month compares 30 with 31
                        // and is rejected.
                        int end = enddateLocalDate.getDayOfMonth();
                        // lastDay is the length of the end date's month, e.g. 30 in a 30-day month,
                        // so the end day must equal it.
                        int lastDay =  enddateLocalDate.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth();

                        //有效期起必须为月初，有效期止必须为月末
                           if(!(start==firstDay && end==lastDay)){
                               addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起必须为月初，有效期止必须为月末。","DistributionRateSaveValidator_2",
                                "taxc-tcetr", new Object[]{}));

                        }
                        // Date.after compares full instants, so equal dates pass and a start later
                        // on the same day than the end fails.
                        if (startdate.after(enddate)) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止不能早于有效期起。","DistributionRateSaveValidator_3",
                                "taxc-tcetr", new Object[]{}));
                        }
                        /**
                         * 同一组织下有效期范围存在交集的单据不可重复保存
                         */
                        String existNumber = hasIntersection(orgId, startdate, enddate, currentId);
                        if (StringUtil.isNotBlank(existNumber)) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("有效期内已存在数据：%s。", "DistributionRateSaveValidator_4",
                                    "taxc-tcetr", new Object[]{}),existNumber));
                        }

                        //有效期始月初，有效期止月末
                        currentObj.set("startdate", DateUtils.getFirstDateOfMonth(startdate));
                        currentObj.set("enddate", DateUtils.getLastDateOfMonth(enddate));
                    }
                }
            }

            // Two ranges overlap when each starts on or before the other ends, and q2 and q3
            // encode this with inclusive bounds. A bill ending on the day another starts therefore
            // counts as overlapping.
            private String hasIntersection(Long orgId, Date startdate, Date enddate, Long currentId) {
                QFilter q1 = new QFilter("org", "=", orgId);
                QFilter q2 = new QFilter("startdate", "<=", enddate);
                QFilter q3 = new QFilter("enddate", ">=", startdate);
                QFilter q4 = new QFilter("id", "!=", currentId);
                // this.entityKey is the entity the validator runs on, so the query only looks at
                // other bills of the same type and reads only their number.
                DynamicObjectCollection numbers = QueryServiceHelper.query(this.entityKey, "number", new QFilter[]{q1, q2, q3, q4});
                if (CollectionUtils.isEmpty(numbers)) {
                    return null;
                }
                // Joins every clashing number with commas, for example "A,B", for the error text.
                return numbers.stream().map(s -> s.getString("number")).collect(Collectors.joining(","));
            }

            public LocalDate date2LocalDate(Date date) {
                if(date==null) {
                    return null;
                } else {
                    Instant instant = date.toInstant();
                    // The calendar day depends on the server's default zone, so the same instant
                    // can map to different days on hosts set to different zones.
                    ZoneId zone = ZoneId.systemDefault();
                    return instant.atZone(zone).toLocalDate();
                }
            }

        });
    }
}
