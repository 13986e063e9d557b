/*
 * Tests the BOM and process-route availability checks through getBizQueryBizIdMap on the sample
 * platform data: one test a plug-in, then the rules for the reference row, the filter, the error
 * limit, no matching production info, a failed BOM or route query and the rows written to the
 * check's log.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Platform;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;

/**
 * 物料 BOM / 工艺路线可用性检查测试
 */
class MaterialAvailableCheckPluginTest {

    @BeforeEach
    void setUp() throws Exception {
        // Every test starts by loading the same sample data file, and the failed-query test then
        // loads its own altered copy on top of it.
        Platform.load("stubs/platform.json");
    }

    @Test
    void bomCheckMarksEachMaterial() {
        // Results are keyed by bizbillno, the material number, so each material is looked up
        // directly. If a material appeared twice, only its last result would remain.
        Map<String, Map<String, Object>> byMaterial = byMaterial(check(new MaterialBomAvailableCheckPlugin(), 1L, null, null));
        // Six results come back, one per material in the sample data. The checks below name M001
        // to M005 only.
        assertEquals(6, byMaterial.size());
        assertResult(byMaterial.get("M001"), "A", "", "BOM-001");
        assertResult(byMaterial.get("M002"), "B", "物料不存在BOM", "");
        assertResult(byMaterial.get("M003"), "B", "BOM未审核", "BOM-003");
        // 首个读到的 BOM 已审核但不可用，即使后面的 BOM 未审核
        assertResult(byMaterial.get("M004"), "B", "BOM不可用", "BOM-004A");
        // 可用 BOM 取代先读到的未审核 BOM
        assertResult(byMaterial.get("M005"), "A", "", "BOM-005B");
        // Besides the status fields, M005's result must carry bizorg 100001.
        assertEquals(100001L, byMaterial.get("M005").get("bizorg"));
        // logProgress lists the progress of every entry row on check record 1, in order. This run
        // must leave exactly the rows 10, 50 and 80.
        assertEquals(Arrays.asList("10", "50", "80"), logProgress(1L));
    }

    @Test
    void routeCheckMarksEachMaterial() {
        Map<String, Map<String, Object>> byMaterial = byMaterial(check(new MaterialRouteAvailableCheckPlugin(), 2L, null, null));
        assertResult(byMaterial.get("M002"), "A", "", "RT-002");
        assertResult(byMaterial.get("M003"), "B", "物料不存在工艺路线", "");
        assertResult(byMaterial.get("M004"), "B", "工艺路线未审核", "RT-004");
        assertResult(byMaterial.get("M005"), "B", "工艺路线不可用", "RT-005");
    }

    @Test
    void filterAndErrorLimitBoundTheResult() {
        // The in filter on masterid.number restricts the check to three materials.
        QFilter filter = new QFilter("masterid.number", "in", Arrays.asList("M002", "M003", "M004"));
        // With no errorlimitcount, the check gives one result per filtered material.
        assertEquals(3, check(new MaterialBomAvailableCheckPlugin(), 1L, filter, null).size());
        // The test pins these counts: errorlimitcount 1 gives two results for the three filtered
        // materials, and errorlimitcount 0 gives one result for the unfiltered route check.
        assertEquals(2, check(new MaterialBomAvailableCheckPlugin(), 1L, filter, 1).size());
        assertEquals(1, check(new MaterialRouteAvailableCheckPlugin(), 2L, null, 0).size());
    }

    @Test
    void noMatchingProductionInfoGivesEmptyMapAndSummary() {
        Map<String, Object> params = new HashMap<>();
        params.put("resourceCheckId", 1L);
        // No material numbered M999 exists, so no production info matches the filter.
        params.put("qfilter", new QFilter("masterid.number", "=", "M999"));
        // Here the returned map is empty, so it has no entry under key 0L, unlike the other cases.
        assertTrue(new MaterialBomAvailableCheckPlugin().getBizQueryBizIdMap(params).isEmpty());
        // Entry row index 1 is the second log row on check record 1, the summary written after the
        // empty query.
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(1L, "msplan_resourcecheck").getDynamicObjectCollection("entryentity");
        assertEquals("80", rows.get(1).getString("progress"));
        assertEquals("结果汇总：未找到需要检查的物料生产信息。", rows.get(1).getString("entrydetailmsg"));
        // 无此检查记录时只告警，不写日志
        assertEquals(6, check(new MaterialBomAvailableCheckPlugin(), 99L, null, null).size());
    }

    @Test
    void failedBomOrRouteQueryFailsTheCheck() throws Exception {
        // The sample data is read as JSON, the BOM and route entities are removed, and the result
        // is written to a temporary file and loaded. Queries on pdm_mftbom and pdm_route therefore
        // have no entity to read.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/platform.json")), StandardCharsets.UTF_8));
        data.getJSONObject("entities").remove("pdm_mftbom");
        data.getJSONObject("entities").remove("pdm_route");
        Path file = Files.createTempFile("platform", ".json");
        Files.write(file, data.toJSONString().getBytes(StandardCharsets.UTF_8));
        Platform.load(file.toString());
        // 查询失败不得把物料报为无 BOM / 无工艺路线
        assertThrows(KDException.class, () -> check(new MaterialBomAvailableCheckPlugin(), 1L, null, null));
        // Both checks must throw KDException rather than return results that mark materials as
        // having no BOM or route.
        assertThrows(KDException.class, () -> check(new MaterialRouteAvailableCheckPlugin(), 2L, null, null));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> check(IResourceCheckGetDataService plugin, Long checkId, QFilter filter, Integer limit) {
        Map<String, Object> params = new HashMap<>();
        params.put("resourceCheckId", checkId);
        params.put("qfilter", filter);
        params.put("errorlimitcount", limit);
        return (List<Map<String, Object>>) plugin.getBizQueryBizIdMap(params).get(0L);
    }

    private static Map<String, Map<String, Object>> byMaterial(List<Map<String, Object>> results) {
        Map<String, Map<String, Object>> byMaterial = new HashMap<>();
        for (Map<String, Object> result : results) {
            // bizbillno holds the material number, for example M001.
            byMaterial.put((String) result.get("bizbillno"), result);
        }
        return byMaterial;
    }

    private static void assertResult(Map<String, Object> result, String status, String info, String number) {
        // Status, message and number are compared as one list, so a failure reports all three
        // values together.
        assertEquals(Arrays.asList(status, info, number),
                Arrays.asList(result.get("datastatus"), result.get("bizexceinfo"), result.get("reserve1")));
    }

    private static List<String> logProgress(Long checkId) {
        List<String> progress = new ArrayList<>();
        // loadSingle reads check record checkId from msplan_resourcecheck, and its entry rows are
        // walked in stored order.
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(checkId, "msplan_resourcecheck").getDynamicObjectCollection("entryentity")) {
            progress.add(row.getString("progress"));
        }
        return progress;
    }
}
