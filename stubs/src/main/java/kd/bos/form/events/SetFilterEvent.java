// Stand-in for the platform's SetFilterEvent: the filters a list's plug-ins add to what it shows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
