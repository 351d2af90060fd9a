// Stand-in for the platform's AbstractFormPlugin: the base of form plug-ins; the host binds it to its view and fires its events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public IPageCache getPageCache() {
        throw new UnsupportedOperationException("host");
    }

    public void addClickListeners(String... keys) {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void click(EventObject e) {
    }
}
