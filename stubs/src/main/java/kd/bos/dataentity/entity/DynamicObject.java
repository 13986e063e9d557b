/*
 * Stand-in for the host platform: one data record, a map from property key to value typed by its
 * DynamicObjectType. A record of an entity with entries holds each entry as a collection of rows.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 动态数据对象（平台替身）。
 */
public class DynamicObject {

    /** 数据类型，查询结果行为 null */
    private final DynamicObjectType type;
    /** 属性值 */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * 创建空对象；主实体的每个分录都先有一个空集合。
     */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type instanceof MainEntityType) {
            for (EntityType entry : ((MainEntityType) type).getAllEntities().values()) {
                if (entry != type) {
                    values.put(entry.getName(), new DynamicObjectCollection(entry));
                }
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * 取长整数：null 为 0，基础资料引用取其 id。
     */
    public long getLong(String key) {
        Object value = values.get(key);
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }

    /**
     * 替身专用：深拷贝（分录行一并拷贝），用于存取内存数据。
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getRowType());
                for (DynamicObject row : rows) {
                    rowsCopy.add(row.copy());
                }
                value = rowsCopy;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }
}
