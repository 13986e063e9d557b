/*
 * Stand-in for the host platform: one row of a DataSet.
 */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集行（平台替身）。
 */
public class Row {

    /** 行值，按别名 */
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String key) {
        Object value = values.get(key);
        return value == null ? null : values.getLong(key);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
