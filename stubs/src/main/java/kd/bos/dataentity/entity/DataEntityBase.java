// Stand-in for the platform's DataEntityBase: the base of data entities, which know their primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
