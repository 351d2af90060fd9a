// Stand-in for the platform's HyperLinkClickArgs: a click on a list row's link (its event's source is the list); a plug-in may cancel the default.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs {
    private final EventObject hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object list) {
        this.hyperLinkClickEvent = new EventObject(list);
    }

    public EventObject getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
