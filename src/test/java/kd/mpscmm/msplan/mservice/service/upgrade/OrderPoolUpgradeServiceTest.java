/*
 * Tests the two upgrade services through afterExecuteSqlWithResult: afterwards the use range of
 * organization 100000 admits exactly the preset records that the sample data holds.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.standin.Platform;

/**
 * 订单池升级服务测试
 */
class OrderPoolUpgradeServiceTest {

    @BeforeEach
    void setUp() throws Exception {
        // Every test reads the same sample data file.
        Platform.load("stubs/platform.json");
    }

    @Test
    void algoregisterUpgradePresetsUseRange() {
        // The set must equal these four ids exactly, so a missing or an extra preset record in
        // organization 100000's use range fails the test.
        assertEquals(new HashSet<>(Arrays.asList(2458280785283889152L, 2458281306954642432L, 2458281562303869952L, 2487001238009400320L)),
                upgradeAndQuery(new OrderPoolAlgoregisterUpgradeService(), "mrp_algoregister"));
    }

    @Test
    void scheduleplanUpgradePresetsUseRange() {
        assertEquals(Collections.singleton(2534313944278095872L),
                upgradeAndQuery(new OrderPoolScheduleplanUpgradeService(), "msplan_scheduleplan"));
    }

    private static Set<Long> upgradeAndQuery(IUpgradeService service, String entity) {
        // Only the success flag of the upgrade result is checked; the version, dbKey and script
        // arguments are fixed sample values.
        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "sys", "upgrade.sql").isSuccess());
        Set<Long> ids = new HashSet<>();
        // getBaseDataFilter gives the use-range filter for organization 100000. The ids it admits
        // go into a set, so the order of rows does not matter.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(entity, 100000L)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
