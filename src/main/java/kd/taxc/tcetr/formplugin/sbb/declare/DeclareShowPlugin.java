/*
 * Hosts a declaration view in which five clickable tab panels switch what is loaded into the
 * shared "flexcontent" container. The opening values arrive as custom params of the form, and
 * afterCreateNewData copies the org and tax period into the model and starts on the first tab. A
 * click on a tab restyles all five panels through setActiveTab and then loads content through
 * showTab. A TabSelectEvent loads content without restyling. Only the first and fifth tabs load
 * anything, and the fifth is refused with an error notification when no draft data is found.
 */
package kd.taxc.tcetr.formplugin.sbb.declare;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcetr.business.draft.CktsDraftService;
import kd.taxc.tcetr.business.sbb.DeclareService;

public class DeclareShowPlugin extends AbstractFormPlugin implements TabSelectListener {
	private static final String ORG = "org";

	private static final String PARA_ORG = "orgid";
	private static final String SKSSQQ = "skssqq";
	private static final String SKSSQZ = "skssqz";

	private static final String TABPAGEAP1 = "tabpageap1";
	private static final String TABPAGEAP2 = "tabpageap2";
	private static final String TABPAGEAP3 = "tabpageap3";
	private static final String TABPAGEAP4 = "tabpageap4";
	private static final String TABPAGEAP5 = "tabpageap5";
	/**
	 * The order and membership of this array decide which controls get click listeners and which
	 * are restyled as inactive in setActiveTab.
	 */
	private static final String[] tab_keys = new String[] { TABPAGEAP1, TABPAGEAP2, TABPAGEAP3, TABPAGEAP4, TABPAGEAP5 };

	public void registerListener(EventObject event) {
		this.addClickListeners(tab_keys);
	}

	/**
	 * Marks the given tab as active with a light-blue background and a 2px blue bottom border,
	 * resets every other tab to white with a zero-width border, then loads that tab's content.
	 */
	private void setActiveTab(String tabKey) {
		Map<String, Object> stylemap = new HashMap<>(2);
		stylemap.put("bc", "#F3F6FF");
		String linestyle = "2px_solid_#5582F3";
		Map<String, Object> style = new HashMap<>(16);
		Map<String, Object> border = new HashMap<>(16);
		border.put("b", linestyle);
		style.put("b", border);
		stylemap.put("s", style);
		this.getView().updateControlMetadata(tabKey, stylemap);

		Map<String, Object> stylemap1 = new HashMap<>(2);
		stylemap1.put("bc", "#ffffff");
		String linestyle1 = "0px_solid_#ffffff";
		Map<String, Object> style1 = new HashMap<>(16);
		Map<String, Object> border1 = new HashMap<>(16);
		border1.put("b", linestyle1);
		style1.put("b", border1);
		stylemap1.put("s", style1);
		// Each call resets all the other tabs, so at most one tab keeps the highlighted style.
		Arrays.asList(tab_keys).forEach(key -> {
			if (!key.equals(tabKey)) {
				DeclareShowPlugin.this.getView().updateControlMetadata(key, stylemap1);
			}
		});
		stylemap = new HashMap<>(2);
		style = new HashMap<>(16);
		border = new HashMap<>(16);
		// The fifth tab shows its history list without the 10px grey frame that the other tabs
		// draw around the container.
		border.put("r", TABPAGEAP5.equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
		border.put("l", TABPAGEAP5.equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
		border.put("t", TABPAGEAP5.equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
		border.put("b", TABPAGEAP5.equals(tabKey) ? "0px_solid_#ffffff" : "10px_solid_#e0e5ed");
		style.put("b", border);
		stylemap.put("s", style);
		this.getView().updateControlMetadata("flexcontent", stylemap);
		showTab(tabKey);
	}

	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Before the view switches to the fifth tab, draft records must exist for the declaration;
		// the lookup runs by declaration number for "etrscsum" and by org, month and batch
		// otherwise.
		if (TABPAGEAP5.equals(key)) {
			String orgId = getParam(PARA_ORG);
			String month = getParam("month");
			String batchno = getParam("batchno");
			String type = getParam("type");
			DynamicObjectCollection draftDyos = null;
			if ("etrscsum".equals(type)) {
				draftDyos = CktsDraftService.queryManufacture(getParam("declarenumber"));
			} else {
				draftDyos = CktsDraftService.query(Long.parseLong(orgId), DateUtils.stringToDate(month), batchno);
			}

			DynamicObject dyo = DeclareService.queryDeclareMain(Long.parseLong(orgId), DateUtils.stringToDate(month),
					batchno, type);
			// An empty draft result, or a main record whose source type is "2", stops here, so the
			// tab keeps its previous style and content.
			if (CollectionUtils.isEmpty(draftDyos) || "2".equals(dyo.getString("sourcetype"))) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("系统未检测到底稿数据。", "DeclareShowPlugin_1", "taxc-tcetr", new Object[0]));
				return;
			}
		}
		// Clicks from controls outside the five tabs are ignored.
		if (Arrays.asList(tab_keys).contains(key)) {
			this.setActiveTab(key);
		}
	}

	public void afterCreateNewData(EventObject event) {
		String orgId = getParam(PARA_ORG);
		String startDate = getParam("skssqq");
		String endDate = getParam("skssqz");
		// The start and end dates come from the "skssqq" and "skssqz" params as strings and are
		// parsed into dates before they are set.
		this.getModel().setValue("org", orgId);
		this.getModel().setValue("startdate", DateUtils.stringToDate(startDate));
		this.getModel().setValue("enddate", DateUtils.stringToDate(endDate));
		this.setActiveTab("tabpageap1");
	}

	/**
	 * Loads content for the selected tab, but skips both the tab styling and the draft check that
	 * click performs.
	 */
	public void tabSelected(TabSelectEvent event) {
		this.showTab(event.getTabKey());
	}

	/**
	 * Only the first and fifth tabs open a form in "flexcontent"; any other key leaves the
	 * container as it is.
	 */
	private void showTab(String tabKey) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if (TABPAGEAP1.equals(tabKey)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bdtaxr_declare");
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("flexcontent");
			// The declaration form receives this view's own params map, not a copy.
			parameter.setCustomParams(customParams);
			this.getView().showForm(parameter);
		} else if (TABPAGEAP5.equals(tabKey)) {
			String orgId = getParam(PARA_ORG);
			String month = getParam("month");
			String batchno = getParam("batchno");
			String type = getParam("type");
			ListShowParameter listShowParameter = new ListShowParameter();
			// The same "type" param that chose the draft query in click also chooses which history
			// list is shown here.
			listShowParameter.setBillFormId("etrscsum".equals(type) ? "tcetr_manufacturer_dg_his"
					: "tcetr_ckts_dg_history");
			listShowParameter.setFormId("bos_list");
			// The history list gets a copy of the params with the org, month and batch under the
			// keys it reads, and opens in history-view mode.
			customParams = new HashMap<>(customParams);
			customParams.put(ORG, orgId);
			customParams.put("sbny", month);
			customParams.put("sbpc", batchno);
			customParams.put("viewHistory", true);
			customParams.put("declarenumber", getParam("declarenumber"));
			listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			listShowParameter.getOpenStyle().setTargetKey("flexcontent");
			listShowParameter.setCustomParams(customParams);
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * Returns null when the param is absent; a value that is not a String fails the cast.
	 */
	private String getParam(String param) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		return (String) customParams.get(param);
	}
}
