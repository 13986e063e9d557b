/*
 * Stand-in for the host platform: a field of an entity. The base entity id is set on base-data
 * fields only.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段属性（平台替身）。
 */
public class FieldProp implements IDataEntityProperty {

    /** 字段标识 */
    private String name;
    /** 显示名称 */
    private LocaleString displayName;
    /** 是否不落库 */
    private boolean dbIgnore;
    /** 基础资料实体标识 */
    private String baseEntityId;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
