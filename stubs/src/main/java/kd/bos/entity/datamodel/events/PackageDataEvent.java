// Stand-in for the platform's PackageDataEvent: one list cell (source: its column) about to be shown; a plug-in may format it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(AbstractColumnDesc column, DynamicObject rowData) {
        super(column);
        this.rowData = rowData;
        this.formatValue = rowData.get(column.getKey());
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
