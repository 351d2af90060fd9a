// Stand-in for the platform's AbstractColumnDesc: a list column, known by its field key.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
