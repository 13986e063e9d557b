/*
 * Stand-in for the host platform: the metadata of one property of an entity.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 实体属性元数据（平台替身）。
 */
public interface IDataEntityProperty {

    /** 属性标识 */
    String getName();

    /** 显示名称，可为 null */
    LocaleString getDisplayName();

    /** 是否不落库 */
    boolean isDbIgnore();
}
