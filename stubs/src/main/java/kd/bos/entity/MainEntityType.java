/*
 * Stand-in for the host platform: a main entity type that knows its entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 主实体类型（平台替身）。
 */
public class MainEntityType extends EntityType {

    /** 主实体自身及各分录，按标识 */
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String number) {
        super(number);
        allEntities.put(number, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
