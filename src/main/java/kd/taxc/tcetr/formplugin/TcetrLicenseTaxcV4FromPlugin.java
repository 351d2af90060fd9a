/*
 * Form plugin that runs the parent class's license handling in preOpenForm only when the constant
 * license switch is enabled. With TCETR_LICENSE set to true, it delegates on every open.
 */
package kd.taxc.tcetr.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.formplugin.license.LicenseTaxcV4FromPlugin;
import kd.taxc.tcetr.common.constant.TcetrLicenseConstant;

/**
 * @description V4 license 表单事件处理
 */
public class TcetrLicenseTaxcV4FromPlugin extends LicenseTaxcV4FromPlugin {
    public TcetrLicenseTaxcV4FromPlugin() {
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if (this.checkLicense()) {
            super.preOpenForm(e);
        }
    }
    public static Boolean checkLicense() {
        return TcetrLicenseConstant.isCheckoutLicense();
    }
}
