/*
 * Holds the entity number, the columns that survived any retries, and the raw rows of one executed
 * query for QueryResultSerializer to read.
 */
package kd.mpscmm.msplan.mservice.nlquery.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msplan.mservice.nlquery.model.FieldRef;

/**
 * 查询结果数据对象，承载执行结果供标准化结果生成使用
 */
public class QueryResult {

    private String entityNumber;
    private List<FieldRef> columns;
    private DynamicObjectCollection rows;

    public QueryResult(String entityNumber, List<FieldRef> columns, DynamicObjectCollection rows) {
        this.entityNumber = entityNumber;
        this.columns = columns;
        this.rows = rows;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<FieldRef> getColumns() {
        return columns;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /**
     * A null row collection counts as zero rows.
     */
    public int getTotal() {
        return (rows == null) ? 0 : rows.size();
    }
}
