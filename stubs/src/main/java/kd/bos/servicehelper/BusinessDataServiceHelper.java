/*
 * Stand-in for the host platform: creates and loads records of the platform data.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Platform;

/**
 * 业务数据服务（平台替身）。
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** 新建未保存的对象 */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Platform.type(entityName));
    }

    /** 按主键加载，无则 null */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Platform.find(entityName, pk);
    }
}
