/*
 * Keeps an in-memory map from localized business names to entity numbers, filled once by the
 * static initializer and extendable at runtime through register.
 * MetadataResolver.resolveEntityNumber consults getEntityNumber before asking platform metadata,
 * so a name registered here always wins over treating the input as an entity number. Several names
 * may share one entity number, but each name maps to only one.
 */
package kd.mpscmm.msplan.mservice.nlquery.metadata;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务实体注册表：中文名 -&gt; 实体标识。
 *
 * <p>用于快速精确匹配；未注册的名称返回 null。</p>
 */
public final class EntityRegistry {

    /**
     * Resource module passed to every loadKDString call in the static block.
     */
    private static final String MODULE_NAME = "mpscmm-msplan-mservice";

    /**
     * Keys are the text loadKDString returns when the class initializes; the concurrent map lets
     * register run alongside lookups, and a later register of the same name replaces the earlier
     * number.
     */
    private static final Map<String, String> NAME_TO_NUMBER = new ConcurrentHashMap<String, String>(32);

    static {
        // 订单承诺 / 订单处理业务域
        register(ResManager.loadKDString("订单履约单", "EntityRegistry_0", MODULE_NAME), "mps_orderpoolmodel");
        register(ResManager.loadKDString("订单处理", "EntityRegistry_1", MODULE_NAME), "mps_orderpoolmodel");
        register(ResManager.loadKDString("订单池", "EntityRegistry_2", MODULE_NAME), "mps_orderpoolmodel");
        register(ResManager.loadKDString("订单承诺", "EntityRegistry_3", MODULE_NAME), "mps_orderpoolpromise");
        register(ResManager.loadKDString("订单拆分", "EntityRegistry_4", MODULE_NAME), "mps_ordersplit");
        register(ResManager.loadKDString("订单承诺分析", "EntityRegistry_5", MODULE_NAME), "mps_orderpromiseanalysis");
        register(ResManager.loadKDString("订单状态配置", "EntityRegistry_6", MODULE_NAME), "mps_orderstatuscfg");
        register(ResManager.loadKDString("订单履约时间", "EntityRegistry_7", MODULE_NAME), "mps_orderfulfilltime");

        // 订单履约运行方案
        register(ResManager.loadKDString("订单履约运行方案", "EntityRegistry_8", MODULE_NAME), "mps_orderpoolrunplan");
        register(ResManager.loadKDString("订单池运行方案", "EntityRegistry_9", MODULE_NAME), "mps_orderpoolrunplan");
        register(ResManager.loadKDString("运行方案", "EntityRegistry_10", MODULE_NAME), "mps_orderpoolrunplan");

        // 常用基础资料
        register(ResManager.loadKDString("物料", "EntityRegistry_11", MODULE_NAME), "bd_material");
        register(ResManager.loadKDString("客户", "EntityRegistry_12", MODULE_NAME), "bd_customer");
        register(ResManager.loadKDString("供应商", "EntityRegistry_13", MODULE_NAME), "bd_supplier");
        register(ResManager.loadKDString("业务单元", "EntityRegistry_14", MODULE_NAME), "bos_org");
        register(ResManager.loadKDString("组织", "EntityRegistry_15", MODULE_NAME), "bos_org");
    }

    private EntityRegistry() {
    }

    /**
     * Null or empty names or numbers are silently ignored; the name is stored trimmed, as
     * getEntityNumber trims its input, so a name registered with surrounding spaces is found.
     */
    public static void register(String chineseName, String entityNumber) {
        if (chineseName == null || chineseName.isEmpty() || entityNumber == null
                || entityNumber.isEmpty()) {
            return;
        }
        NAME_TO_NUMBER.put(chineseName.trim(), entityNumber);
    }

    public static String getEntityNumber(String chineseName) {
        if (chineseName == null) {
            return null;
        }
        return NAME_TO_NUMBER.get(chineseName.trim());
    }

    /**
     * Returns the map's live key view, not a copy, so it reflects later registrations.
     */
    public static Set<String> registeredNames() {
        return NAME_TO_NUMBER.keySet();
    }
}
