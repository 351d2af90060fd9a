// Stand-in for the platform's DynamicObjectCollection: a list of rows that know their parent; entry rows are numbered by seq.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDynamicObjectType();
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
        renumber();
    }

    @Override
    public boolean add(DynamicObject row) {
        super.add(row);
        renumber();
        return true;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        renumber();
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        super.addAll(rows);
        renumber();
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        renumber();
        return removed;
    }

    private void renumber() {
        if (parent == null) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            get(i).setParent(parent);
            get(i).getValues().put("seq", i + 1);
        }
    }
}
