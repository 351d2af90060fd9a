// Stand-in for the platform's BeforeF7SelectEvent: an F7 about to open; listeners add the filters of what may be picked.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {
    private final List<QFilter> customQFilters = new ArrayList<>();

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
