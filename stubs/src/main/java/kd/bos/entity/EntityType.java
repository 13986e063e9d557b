/*
 * Stand-in for the host platform: an entity or entry type whose properties are fields.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 实体类型（平台替身）。
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** 本实体自身的字段，按标识 */
    public Map<String, IDataEntityProperty> getFields() {
        return properties;
    }
}
