// Stand-in for the platform's AfterF7SelectEvent: the row picked in an F7 (null when the field was cleared), or the text typed.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent {
    private final ListSelectedRow listSelectedRow;
    private final Object inputValue;

    public AfterF7SelectEvent(ListSelectedRow listSelectedRow, Object inputValue) {
        this.listSelectedRow = listSelectedRow;
        this.inputValue = inputValue;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }

    public Object getInputValue() {
        return inputValue;
    }
}
