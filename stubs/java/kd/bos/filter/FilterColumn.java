/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a list's filter column with its default values.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @SuppressWarnings("unchecked")
    public void setDefaultValues(List defaultValues) {
        this.defaultValues = new ArrayList<>(defaultValues);
    }

    /** One default value; null leaves none. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }
}
