// Stand-in for the platform's FilterContainerInitArgs: a list's filter panel being set up, with its common filter columns (it is its own event).
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
