// Stand-in for the platform's AbstractListPlugin: the base of list plug-ins (events on AbstractFormPlugin).
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void addItemClickListeners(String... keys) {
    }
}
