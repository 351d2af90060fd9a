// Stand-in for the base tax module's licence plug-in: no app holds a licence here, so every opening is cancelled.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.setCancel(true);
        e.setCancelMessage("应用“" + e.getFormShowParameter().getAppId() + "”没有可用的许可，无法打开。");
    }
}
