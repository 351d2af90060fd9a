// Stand-in for the platform's FilterContainerSearchClickArgs: a search in a list's filter panel, with the values filtered on (it is its own event).
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public FilterContainerSearchClickArgs getSearchClickEvent() {
        return this;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
