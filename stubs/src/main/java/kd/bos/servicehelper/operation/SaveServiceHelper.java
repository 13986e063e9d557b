/*
 * Stand-in for the host platform: saves records into the platform data.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Platform;

/**
 * 保存服务（平台替身）。
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** 保存，新对象与新分录行取得下一个 id */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Platform.save(object);
        }
        return objects;
    }
}
