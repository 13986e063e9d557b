/*
 * Stand-in for the host platform: read-only queries on the loaded platform data.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Platform;

/**
 * 查询服务（平台替身）。
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Platform.query(entityName, selectFields, filters, 0);
    }

    /** orderBys 不支持（无调用方传入）；top 小于等于 0 不限行数 */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Platform.query(entityName, selectFields, filters, top);
    }

    /** 第一行，无则 null */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Platform.query(entityName, selectFields, filters, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * algoKey and orderBys are ignored here, so rows come back in load order; the platform's
     * queryDataSet sorts the data set by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Platform.query(entityName, selectFields, filters, 0));
    }
}
