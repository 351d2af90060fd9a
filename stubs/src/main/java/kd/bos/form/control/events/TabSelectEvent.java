// Stand-in for the platform's TabSelectEvent: the tab that was selected.
package kd.bos.form.control.events;

public class TabSelectEvent {
    private final String tabKey;

    public TabSelectEvent(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
