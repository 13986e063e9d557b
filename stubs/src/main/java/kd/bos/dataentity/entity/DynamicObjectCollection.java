/*
 * Stand-in for the host platform: a list of records, the rows of a query or of one entry.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态数据对象集合（平台替身）。
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /** 行类型，查询结果为 null */
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getRowType() {
        return rowType;
    }

    /**
     * 新增一行（id 为空，保存时分配）并返回。
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
