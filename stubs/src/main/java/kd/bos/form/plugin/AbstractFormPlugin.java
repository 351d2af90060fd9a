// Stand-in for the platform's AbstractFormPlugin: the base of form and list plug-ins; the host binds it to its view and fires its events (all empty here).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.FormView;

public class AbstractFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public IPageCache getPageCache() {
        // Works only with the host FormView here, any other IFormView failing the cast, whereas
        // the platform's view gives its page cache itself.
        return ((FormView) view).getPageCache();
    }

    /**
     * Registers nothing in this stub, while the platform adds this plug-in as click listener of
     * each named control.
     */
    public void addClickListeners(String... keys) {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void click(EventObject e) {
    }

    public void itemClick(ItemClickEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs e) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
    }
}
