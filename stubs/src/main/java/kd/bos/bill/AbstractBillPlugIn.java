// Stand-in for the platform's AbstractBillPlugIn: the base of bill form plug-ins (events on AbstractFormPlugin).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
