/*
 * Customizes the export tax refund draft list. When the list is opened through a report
 * drill-through or history view (the linkDraft or viewHistory custom parameters), it presets the
 * organization and declaration-month filter defaults and shows only drafts of the passed
 * declaration batch. After the gesbb operation succeeds, it reloads the selected tcetr_ckts_dgdj
 * drafts and runs a chain of checks. If all checks pass, it opens tcetr_wmqy_declare_query in a
 * new main tab with the selection, org, month and batch. Each check returns at its first failure
 * with a notification, so later checks can assume that the earlier ones held, such as every draft
 * sharing one org, month and batch.
 */
package kd.taxc.tcetr.formplugin.draft;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcetr.business.draft.CktsDraftService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 出口退税申报底稿列表
 */
public class CktsDraftListPlugin extends AbstractListPlugin {

    /**
     * Operation key whose successful completion starts declaration-form generation in
     * afterDoOperation.
     */
    private static final String GESBB = "gesbb";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap ");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        //获取历史报表穿透过来的参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // getOrDefault yields FALSE when the key is absent, so the || below never unboxes a null;
        // a present value must be a Boolean for this cast to succeed.
        Boolean isLinkDraft = (Boolean) customParams.getOrDefault("linkDraft", Boolean.FALSE);
        Boolean isViewHistory = (Boolean) customParams.getOrDefault("viewHistory", Boolean.FALSE);
        Object orgid = customParams.get("orgid");

        //获取申报年月
        String sbny = customParams.get("sbny") != null ? (String) customParams.get("sbny") : "";

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // Filter defaults are preset only when the list is reached through a drill-through or
        // history link; a normal open keeps the platform defaults.
        if (isLinkDraft || isViewHistory) {
            for (FilterColumn filterColumn : filterColumnList) {
                //组织默认为历史数据的组织
                if (orgid != null) {
                    // The org column receives the passed org id as its default, and continue skips
                    // the month logic for it. The instanceof check limits this to common filter
                    // columns.
                    if (filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn) {
                        filterColumn.setDefaultValue(orgid.toString());
                        continue;
                    }

                }
                //申报年月默认为历史数据的月份
                if (StringUtils.isEmpty(sbny)) {
                    // Without a passed month, only the org default can be set, so every other
                    // column is left unchanged.
                    continue;
                }

                //获取当前月首点和尾点时间，设置默认值
                Date startdate = DateUtils.stringToDate(sbny);
                // enddate is the last day of the month that the parsed sbny date falls in, so the
                // pair covers the rest of that month starting from startdate.
                Date enddate = DateUtils.getLastDateOfMonth(startdate);
                if (filterColumn.getFieldName().equals("sbny")) {
                    // Only the sbny column takes the two-element start/end default; other columns
                    // are passed over.
                    filterColumn.setDefaultValues(new Object[]{DateUtils.format(startdate), DateUtils.format(enddate)});
                }

            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adding to this QFilter list narrows the rows that the list loads.
        List<QFilter> qFilters = e.getQFilters();

        //获取报表列表穿透过来的参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean isLinkDraft = (Boolean) customParams.getOrDefault("linkDraft", Boolean.FALSE);
        Boolean isViewHistory = (Boolean) customParams.getOrDefault("viewHistory", Boolean.FALSE);

        // This uses the same linkDraft/viewHistory condition as filterContainerInit, so a linked
        // view lists only drafts whose sbpc equals the passed batch.
        if (isLinkDraft || isViewHistory) {
            //根据申报批次过滤
            qFilters.add(new QFilter("sbpc", "=", customParams.get("sbpc")));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String buttonKey = evt.getOperateKey();
        // Validation runs only when gesbb itself succeeded; a failed operation leads to no further
        // action here.
        if (GESBB.equals(buttonKey) && evt.getOperationResult().isSuccess()) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();

            // An empty selection stops here with the CktsDraftListPlugin_0 tip, before anything is
            // loaded.
            if (CollectionUtils.isEmpty(list)) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "CktsDraftListPlugin_0", "taxc-tcetr", new Object[0]));
                return;
            }

            // Reloads the selected drafts by primary key, so the checks read stored status and
            // declaration fields.
            DynamicObject[] tcetrCktsDgdj = BusinessDataServiceHelper.load(list.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("tcetr_ckts_dgdj"));

            // A draft counts as audited only when billstatus is exactly C; any other status,
            // including empty, blocks generation.
            boolean hasUnAudit = Arrays.stream(tcetrCktsDgdj).anyMatch(dynaObj -> !"C".equals(dynaObj.getString("billstatus")));
            // 1.校验底稿是否都已审核，且都未生成申报表
            if (hasUnAudit) {
                getView().showErrorNotification(ResManager.loadKDString("\u53ea\u6709\u5df2\u5ba1\u6838\u7684\u6570\u636e\u53ef\u4ee5\u751f\u6210\u7533\u62a5\u8868\u3002", "CktsDraftListPlugin_1", "taxc-tcetr", new Object[0]));
                return;
            }

            // A non-empty sbbbillno marks a draft already linked to a declaration form.
            boolean isDeclared = Arrays.stream(tcetrCktsDgdj).anyMatch(dynaObj -> StringUtils.isNotEmpty(dynaObj.getString("sbbbillno")));
            if (isDeclared) {
                getView().showErrorNotification(ResManager.loadKDString("\u7533\u62a5\u8868\u5df2\u751f\u6210\uff0c\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c\u3002", "CktsDraftListPlugin_2", "taxc-tcetr", new Object[0]));
                return;
            }

            // 2.校验所属组织、申报批次、申报年月是否相同，按所属组织、申报批次、申报年月分组后，分组结果数量不为1，校验不通过
            Map<String, List<DynamicObject>> groups = Arrays.stream(tcetrCktsDgdj).collect(Collectors.groupingBy(s -> String.format("%s_%s_%s", s.getString("org.id"), DateUtils.format(s.getDate("sbny"), "yyyyMM"), s.getString("sbpc"))));
            // Each draft is keyed by org id, month as yyyyMM and batch, joined with underscores.
            // For example, two drafts of org 100 and batch 1 in different months give two keys, so
            // size is 2 and generation is refused. Days within one month never split a group.
            if (groups.size() > 1) {
                getView().showErrorNotification(
                        ResManager.loadKDString("\u76f8\u540c\u7c7b\u578b\u7684\u5e95\u7a3f\u624d\u80fd\u751f\u6210\u7533\u62a5\u8868\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002\uff08\u76f8\u540c\u7c7b\u578b\uff1a\u201c\u7a0e\u52a1\u7ec4\u7ec7\u201d\u3001\u201c\u7533\u62a5\u5e74\u6708\u201d\u3001\u201c\u7533\u62a5\u6279\u6b21\u201d\u90fd\u76f8\u540c\u3002\uff09", "CktsDraftListPlugin_3", "taxc-tcetr", new Object[0]));
                return;
            }

            // 组织、申报年月、申报批次一致
            long orgId = tcetrCktsDgdj[0].getLong("org.id");
            // Since the grouping proved that all drafts share one key, the first draft's org,
            // month and batch stand for the whole selection.
            Date sbny = tcetrCktsDgdj[0].getDate("sbny");
            String sbpc = tcetrCktsDgdj[0].getString("sbpc");

            // Asks CktsDraftService.draftFilter for drafts of this org, month and batch that match
            // the predicate, here those holding both a declaration number and a non-zero sbbid.
            DynamicObjectCollection hasDeclareds = CktsDraftService.draftFilter(orgId, sbny, sbpc, dyo -> StringUtil.isNotEmpty(dyo.getString("sbbbillno")) && dyo.getLong("sbbid") != 0);
            // 3.已存在相同组织、申报年月、申报批次对应的申报表时，不允许再生成申报表。
            if (hasDeclareds != null & hasDeclareds.size() > 0) {
                // The message fills in the month as yyyy-MM, the batch, and the found declaration
                // numbers joined by commas.
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u5df2\u5b58\u5728\u7533\u62a5\u5e74\u6708\u201c%1$s\u201d\uff0c\u7533\u62a5\u6279\u6b21\u201c%2$s\u201d\u7684\u7533\u62a5\u8868\uff0c\u65e0\u9700\u518d\u6b21\u751f\u6210\u3002", "CktsDraftListPlugin_5", "taxc-tcetr", new Object[0]),
                                DateUtils.format(sbny, "yyyy-MM"), sbpc, hasDeclareds.stream().map(dyo -> dyo.getString("sbbbillno")).collect(Collectors.joining(","))));

                return;
            }

            // 4.相同组织、申报年月、申报批次下未生成申报表的底稿须全部选中
            DynamicObjectCollection canDeclare = CktsDraftService.draftFilter(orgId, sbny, sbpc, dyo -> StringUtil.isEmpty(dyo.getString("sbbbillno")) && dyo.getLong("sbbid") == 0);

            // All undeclared drafts of the group must be selected together. For example, if the
            // query returns drafts A, B and C but only A and B are selected, sizes 3 and 2 differ
            // and the message lists C's bill number.
            if (canDeclare.size() != tcetrCktsDgdj.length) {
                // The selected ids are collected so that the query result can be reduced to drafts
                // left out of the selection.
                List<Long> pkIds = Arrays.stream(tcetrCktsDgdj).map(dyo -> dyo.getLong("id")).collect(Collectors.toList());
                String billnos = canDeclare.stream().filter(dyo -> !pkIds.contains(dyo.getLong("id"))).map(dyo -> dyo.getString("billno")).collect(Collectors.joining(","));

                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("\u5e95\u7a3f\u7f16\u53f7\u4e3a%1$s\u4e3a\u3010%2$s\u7533\u62a5\u5e74\u6708\u3011\u3010%3$s\u6279\u6b21\u3011\u7684\u5e95\u7a3f\uff0c\u5982\u65e0\u9700\u672c\u6b21\u7533\u62a5\uff0c\u8bf7\u4fee\u6539\u7533\u62a5\u6279\u6b21\u3002", "CktsDraftListPlugin_4", "taxc-tcetr", new Object[0]), billnos,
                                DateUtils.format(sbny, "yyyy-MM"), sbpc));

                return;
            }

            // Page parameters: selected keys, org id, month as a Date, batch, the createsbb flag,
            // and drawback as both the template type and the type.
            Map<String, Object> param = new HashMap<String, Object>(16);
            param.put("pkids", list.getPrimaryKeyValues());
            param.put("orgid", orgId);
            param.put("sbny", sbny);
            param.put("sbpc", sbpc);
            param.put("createsbb", true);
            param.put("templatetype", "drawback");
            param.put("type", "drawback");


            // Opens the target as a new bill in a new main tab and passes this plugin along, whose
            // closedCallBack does nothing.
            PageShowCommon.showBill(ShowType.MainNewTabPage, "tcetr_wmqy_declare_query", null, getView(), param, OperationStatus.ADDNEW, this);

        }
    }
}
