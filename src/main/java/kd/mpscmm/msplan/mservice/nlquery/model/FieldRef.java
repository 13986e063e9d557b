/*
 * Holds one field's display name, key, property type and base-data details as a serializable value
 * object, and supplies the path a query should use for that field. Everything is set through
 * setters or the two-argument constructor, and nothing is checked, so any field may stay null.
 */
package kd.mpscmm.msplan.mservice.nlquery.model;

import java.io.Serializable;

/**
 * 字段引用信息，包含字段标识和显示名称
 */
public class FieldRef implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 字段显示名称 */
    private String displayName;
    /** 字段标识 */
    private String fieldKey;
    /** 查询路径，未设置时使用字段标识 */
    private String queryPath;
    /** 字段类型 */
    private String propertyType;
    /** 对应基础资料的实体标识 */
    private String baseEntityId;
    /** 是否为基础资料字段 */
    private boolean baseData;

    public FieldRef() {}

    /**
     * Sets only the display name and key, so the query path falls back to the key and the type,
     * base entity and base-data flag keep their defaults of null, null and false.
     */
    public FieldRef(String displayName, String fieldKey) {
        this.displayName = displayName;
        this.fieldKey = fieldKey;
    }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }

    /**
     * Null and empty both count as unset. With queryPath "" and fieldKey "qty" this returns "qty",
     * and it returns null when queryPath is unset and fieldKey is null.
     */
    public String getQueryPath() {
        if (queryPath != null && !queryPath.isEmpty()) {
            return queryPath;
        }
        return fieldKey;
    }

    public void setQueryPath(String queryPath) {
        this.queryPath = queryPath;
    }

    public String getPropertyType() { return propertyType; }
    public void setPropertyType(String propertyType) { this.propertyType = propertyType; }

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    public boolean isBaseData() { return baseData; }
    public void setBaseData(boolean baseData) { this.baseData = baseData; }

    @Override
    public String toString() {
        // Leaves out queryPath and baseData, so two instances that differ only in those print the
        // same.
        return "FieldRef{displayName='" + displayName + "', fieldKey='" + fieldKey
                + "', propertyType='" + propertyType + "', baseEntityId='" + baseEntityId + "'}";
    }
}
