// Stand-in for the platform's BeforeClosedEvent: a form is about to close (source: its view).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
