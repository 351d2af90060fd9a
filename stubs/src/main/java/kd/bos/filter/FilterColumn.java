// Stand-in for the platform's FilterColumn: a filter column of a list and the default value(s) a plug-in gives it.
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private String defaultValue;
    private List<Object> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = Arrays.asList(defaultValues);
    }
}
