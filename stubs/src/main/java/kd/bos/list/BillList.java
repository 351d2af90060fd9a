// Stand-in for the platform's BillList: the rows a list shows (stored rows passing its filter and the plug-ins' filters, cells as packageData formats them) and the rows selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.host.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

public class BillList extends Control {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void refresh() {
        ListView list = (ListView) view;
        List<String> columns = EntityMetadataCache.getDataEntityType(list.getBillFormId()).getListColumns();
        rows.clear();
        cells.clear();
        // Where the platform's BillList queries the database, this stub scans every stored row of
        // the list entity, filters it in memory and keeps copies.
        for (DynamicObject row : InMemoryStore.rows(list.getListEntity())) {
            if ((filter == null || filter.test(row::get)) && qFilters.stream().allMatch(f -> f.test(row::get))) {
                DynamicObject copy = InMemoryStore.copy(row);
                Map<String, Object> shown = new LinkedHashMap<>();
                columns.forEach(c -> shown.put(c, list.packageData(new PackageDataEvent(new AbstractColumnDesc(c), copy))));
                rows.add(copy);
                cells.add(shown);
            }
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Per shown row: column key -> the value shown. */
    public List<Map<String, Object>> getCells() {
        return cells;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }
}
