/*
 * Describes one queryable field to the caller of the metadata calls: display name, key, property
 * type, base-data details and the attributes a condition may compare. Built by MetadataResolver
 * and serialized by fastjson through its getters.
 */
package kd.mpscmm.msplan.mservice.nlquery.model;

import java.io.Serializable;
import java.util.List;

/**
 * 字段元数据
 */
public class FieldMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 字段显示名称 */
    private String fieldName;
    /** 字段标识 */
    private String fieldKey;
    /** 字段类型 */
    private String propertyType;
    /** 是否为基础资料字段 */
    private boolean baseData;
    /** 对应基础资料的实体标识 */
    private String baseEntityId;
    /** 可用属性：基础资料为 id / number / name，其他为 value */
    private List<String> availableAttributes;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }

    public String getPropertyType() { return propertyType; }
    public void setPropertyType(String propertyType) { this.propertyType = propertyType; }

    public boolean isBaseData() { return baseData; }
    public void setBaseData(boolean baseData) { this.baseData = baseData; }

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }

    public List<String> getAvailableAttributes() { return availableAttributes; }
    public void setAvailableAttributes(List<String> availableAttributes) { this.availableAttributes = availableAttributes; }
}
