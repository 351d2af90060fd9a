// Stand-in for the platform's TableValueSetter: only named as a parameter type by the write-off extension.
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
