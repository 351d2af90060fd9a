// Stand-in for the platform's BasedataEdit: a reference field's control (F7), with its selection listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }
}
