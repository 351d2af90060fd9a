// Stand-in for the platform's ComboEdit: a combo field's control, with the choices a plug-in gave it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
