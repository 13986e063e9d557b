/*
 * Stand-in for the host platform: base-data control, read from the platform data's "ctrl" and
 * use range, and the preset of use range that upgrades call.
 */
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.Platform;

/**
 * 基础资料服务（平台替身）。
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** 实体是否开启基础资料控制 */
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return Platform.isCtrl(entityNumber);
    }

    /** 组织可用数据的过滤条件 */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("id", "in", Platform.useRange(entityNumber, orgId));
    }

    /** 预置数据的使用范围（数据 id -> 组织 id） */
    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entityNumber, String tableName,
                                                         Map<Long, Long> dataIdToOrgId, boolean isTreeType) {
        Platform.type(entityNumber);
        for (Map.Entry<Long, Long> pair : dataIdToOrgId.entrySet()) {
            Platform.addUseRange(entityNumber, pair.getValue(), pair.getKey());
        }
        return new UpgradeResult(true, tableName + ": preset use range of " + dataIdToOrgId.size() + " records");
    }

    /** 新增基础资料：有使用组织属性时，使用组织取创建组织 */
    public static void baseDataAddnewHandler(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getDynamicObjectType().getProperty("useorg") != null) {
                object.set("useorg", object.get("createorg"));
            }
        }
    }
}
