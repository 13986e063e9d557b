/*
 * Stand-in for the host platform: the type of a record, its name and its properties by key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态对象类型（平台替身）。
 */
public class DynamicObjectType {

    /** 实体标识或分录标识 */
    private final String name;
    /** 属性，按标识 */
    protected final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 按标识取属性，无则 null */
    public IDataEntityProperty getProperty(String key) {
        return properties.get(key);
    }

    /** 同 getProperty */
    public IDataEntityProperty findProperty(String key) {
        return properties.get(key);
    }
}
