// Stand-in for the base tax module's BeanUtils: one DTO per data row, each declared field set from the row's value of that name.
package kd.taxc.bdtaxr.common.util.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class BeanUtils {
    /** A missing class or no rows give an empty list. */
    public static List<? extends BaseRowModel> dynamicToDto(String className, Object ignored, DynamicObjectCollection rows, String prefix, DynamicObjectType type) {
        List<BaseRowModel> dtos = new ArrayList<>();
        Class<?> dtoClass;
        try {
            dtoClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return dtos;
        }
        try {
            for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
                BaseRowModel dto = (BaseRowModel) dtoClass.getDeclaredConstructor().newInstance();
                for (Field f : dtoClass.getDeclaredFields()) {
                    Object value = value(row, prefix + f.getName(), f.getType());
                    if (!Modifier.isStatic(f.getModifiers()) && value != null) {
                        f.setAccessible(true);
                        f.set(dto, value);
                    }
                }
                dtos.add(dto);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + ": " + e, e);
        }
        return dtos;
    }

    /** A reference as its name, a date as yyyy-MM-dd text for a String field; numbers and dates converted to the field's type. */
    private static Object value(DynamicObject row, String name, Class<?> type) {
        Object v = row.get(name);
        if (v == null) {
            return null;
        }
        if (type == String.class) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : row.getString(name);
        }
        if (type == BigDecimal.class) {
            return row.getBigDecimal(name);
        }
        if (type == Long.class || type == long.class) {
            return row.getLong(name);
        }
        if (type == Integer.class || type == int.class) {
            return row.getInt(name);
        }
        if (type == Date.class) {
            return row.getDate(name);
        }
        return type.isInstance(v) ? v : null;
    }
}
