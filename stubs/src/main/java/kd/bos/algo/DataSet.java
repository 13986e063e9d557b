/*
 * Stand-in for the host platform: the rows of a query, read once and closed.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集（平台替身）。
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    /** 查询结果行 */
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    @Override
    public void close() {
        // 内存数据，无资源需释放
    }
}
