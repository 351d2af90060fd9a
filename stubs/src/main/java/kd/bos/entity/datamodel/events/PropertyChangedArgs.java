// Stand-in for the platform's PropertyChangedArgs: the changed field and its change set.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
    private final PropertyMeta property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(PropertyMeta property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public PropertyMeta getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
