// Stand-in for the platform's BeforeDoOperationEventArgs: an operation about to run (source: its FormOperate); a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
