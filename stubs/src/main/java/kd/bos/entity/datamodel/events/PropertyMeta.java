// Stand-in for the platform's field property of a change event: the field's name.
package kd.bos.entity.datamodel.events;

public class PropertyMeta {
    private final String name;

    public PropertyMeta(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
