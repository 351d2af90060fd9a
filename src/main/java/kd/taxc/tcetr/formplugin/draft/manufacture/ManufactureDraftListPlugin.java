/*
 * Customizes the manufacturer draft list. When the list is opened with the linkDraft or
 * viewHistory custom parameters, it presets the org and tax-period filter defaults and limits rows
 * to the passed declaration number. After a successful gesbb operation, it reloads the selected
 * tcetr_manufacturer_draft records and requires each one to be audited and not yet declared. It
 * also requires one shared org and tax month, and refuses to continue if an etrscsum declaration
 * already exists for that org and period. When every check passes, it opens tcetr_declare_edit in
 * a new main tab with a caption built from the etrscsum type name.
 */
package kd.taxc.tcetr.formplugin.draft.manufacture;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcetr.business.sbb.DeclareService;

import org.apache.commons.lang3.StringUtils;

public class ManufactureDraftListPlugin  extends AbstractListPlugin {
    /**
     * Operation key that starts declaration generation once the operation succeeds.
     */
    private static final String GESBB   = "gesbb";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap ");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //获取报表列表穿透过来的参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // getOrDefault gives FALSE for a missing key, so the later || never unboxes a null.
        Boolean isLinkDraft = (Boolean) customParams.getOrDefault("linkDraft",Boolean.FALSE);
        Boolean isViewHistory = (Boolean) customParams.getOrDefault("viewHistory",Boolean.FALSE);
        Object orgid = customParams.get("orgid");

        //获取申报年月
        String sbny = customParams.get("sbny")!=null ? (String) customParams.get("sbny"):"";

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // Defaults are preset only for drill-through or history opens.
        if(isLinkDraft || isViewHistory){
            for (FilterColumn filterColumn : filterColumnList) {
                //组织默认为历史数据的组织
                if(orgid != null){
                    // The org column takes the passed org id and skips the month handling through
                    // continue.
                    if(filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn){
                        filterColumn.setDefaultValue(orgid.toString());
                        continue;
                    }

                }
                //申报年月默认为历史数据的月份
                if(StringUtils.isEmpty(sbny)){
                    // With no passed month, only the org default applies.
                    continue;
                }

                //获取当前月首点和尾点时间，设置默认值
                Date startdate = DateUtils.stringToDate(sbny);
                Date enddate = DateUtils.getLastDateOfMonth(startdate);
                // Here the month range from startdate to the last day of its month goes to the
                // taxperiod column.
                if(filterColumn.getFieldName().equals("taxperiod")){
                    filterColumn.setDefaultValues(new Object[]{DateUtils.format(startdate),DateUtils.format(enddate)});
                }

            }
        }
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        //获取历史报表穿透过来的参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean isLinkDraft = (Boolean) customParams.getOrDefault("linkDraft",Boolean.FALSE);
        Boolean isViewHistory = (Boolean) customParams.getOrDefault("viewHistory",Boolean.FALSE);

        // Linked views are narrowed by declaration number: the declarenumber parameter is matched
        // against each draft's sbbbillno.
        if(isLinkDraft || isViewHistory){
            //根据申报编号过滤
            qFilters.add(new QFilter("sbbbillno", "=", customParams.get("declarenumber")));
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String buttonKey = evt.getOperateKey();
        // Checks run only after gesbb itself reports success.
        if(GESBB.equals(buttonKey) && evt.getOperationResult().isSuccess()){
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Reloads the selected drafts by primary key so that the checks read stored fields.
            DynamicObject[] manufacturerDrafts = BusinessDataServiceHelper.load(list.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("tcetr_manufacturer_draft"));

            // Checks run draft by draft and stop at the first failure, so one unaudited or already
            // declared draft blocks the whole selection, and the message does not say which draft
            // it was.
            for (DynamicObject manufacturerDraft : manufacturerDrafts) {
                String billstatus = manufacturerDraft.getString("billstatus");
                // Only billstatus C counts as audited.
                if(!"C".equals(billstatus)){
                    getView().showErrorNotification(ResManager.loadKDString("\u53ea\u6709\u5df2\u5ba1\u6838\u7684\u6570\u636e\u53ef\u4ee5\u751f\u6210\u7533\u62a5\u8868\u3002", "ManufactureDraftListPlugin_3", "taxc-tcetr", new Object[0]));
                    return;
                }

                String sbbbillno = manufacturerDraft.getString("sbbbillno");
                // A non-empty sbbbillno means a declaration form already exists for this draft.
                if (EmptyCheckUtils.isNotEmpty(sbbbillno)){
                    getView().showErrorNotification(ResManager.loadKDString("\u7533\u62a5\u8868\u5df2\u751f\u6210\uff0c\u8bf7\u52ff\u91cd\u590d\u64cd\u4f5c\u3002", "ManufactureDraftListPlugin_4", "taxc-tcetr", new Object[0]));
                    return;
                }
            }

            //所属组织和所属税期都相同的才能合并生成申报表
            Map<String, List<DynamicObject>> groups = Arrays.stream(manufacturerDrafts).collect(Collectors.groupingBy(s -> String.format("%s_%s"
                    , s.getString("org.id")
                    , DateUtils.format(s.getDate("taxperiod"), "yyyyMM")
            )));
            // Keys join org id and tax month as yyyyMM, with no batch part. For example, drafts of
            // org 100 in two different months give two keys, so the selection is refused.
            if(groups.size()>1){
                //相同类型的底稿才能合并生成申报表，请重新选择。（相同类型：“税务组织”、“所属税期”都相同。）
                getView().showErrorNotification(ResManager.loadKDString("\u76f8\u540c\u7c7b\u578b\u7684\u5e95\u7a3f\u624d\u80fd\u5408\u5e76\u751f\u6210\u7533\u62a5\u8868\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002\uff08\u76f8\u540c\u7c7b\u578b\uff1a\u201c\u7a0e\u52a1\u7ec4\u7ec7\u201d\u3001\u201c\u6240\u5c5e\u7a0e\u671f\u201d\u90fd\u76f8\u540c\u3002\uff09", "ManufactureDraftListPlugin_0", "taxc-tcetr", new Object[0]));
                return;
            }

            long orgId = manufacturerDrafts[0].getLong("org.id");
            // The org name is read only for the duplicate-declaration message.
            String orgName = manufacturerDrafts[0].getDynamicObject("org").getString("name");
            Date taxperiod = manufacturerDrafts[0].getDate("taxperiod");
            String taxperiodName = DateUtils.format(taxperiod, "yyyy-MM");
            // Looks up an existing etrscsum declaration record for this org and tax period; a
            // non-null result stops generation.
            DynamicObject dyo = DeclareService.queryDeclareMain(orgId, taxperiod, "", "etrscsum");
            if(null != dyo){
                String msg = String.format(ResManager.loadKDString("\u7ec4\u7ec7\u201c%1$s\u201d\u5df2\u5b58\u5728\u201c%2$s\u201d\u7684\u7533\u62a5\u8868\uff0c\u8bf7\u52ff\u91cd\u590d\u751f\u6210\u3002", "ManufactureDraftListPlugin_1", "taxc-tcetr", new Object[0]),
                        orgName,taxperiodName);
                getView().showErrorNotification(msg);
                return;
            }
            // Page parameters: selected keys, org id, tax period under sbny, the createsbb flag,
            // and etrscsum as both the template type and the type.
            Map<String, Object> param = new HashMap<String, Object>(16);
            param.put("pkids", list.getPrimaryKeyValues());
            param.put("orgid", orgId);
            param.put("sbny", taxperiod);
            param.put("createsbb",true);
            param.put("templatetype","etrscsum");
            param.put("type","etrscsum");
            String declareSuffix = ResManager.loadKDString("\u7533\u62a5","ManufactureDraftListPlugin_2","taxc-tcetr",new Object[0]);
            // The caption is the name that TemplateTypeConstant maps to etrscsum, followed by the
            // localized ManufactureDraftListPlugin_2 suffix.
            param.put("customCaption",TemplateTypeConstant.getNsrtypemap().get("etrscsum")+declareSuffix);
            // Opens tcetr_declare_edit through showForm in a new main tab with these parameters,
            // passing this plugin along.
            PageShowCommon.showForm(ShowType.MainNewTabPage,"tcetr_declare_edit",this.getView(),param,this);
        }
    }
}
