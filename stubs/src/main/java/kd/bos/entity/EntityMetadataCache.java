/*
 * Stand-in for the host platform: looks up entity metadata in the loaded platform data.
 */
package kd.bos.entity;

import kd.bos.standin.Platform;

/**
 * 实体元数据缓存（平台替身）。
 */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** 取主实体类型；未知实体抛 KDException */
    public static MainEntityType getDataEntityType(String number) {
        return Platform.type(number);
    }
}
