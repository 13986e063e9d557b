/*
 * Tests the natural-language query service through its public calls on the sample platform data:
 * one test a job, then the rules that the queries rest on (operators, id short-cut, base-data
 * attributes, value conversion, organization control, permissions, column drop and retry, limit).
 */
package kd.mpscmm.msplan.mservice.nlquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Platform;
import kd.mpscmm.msplan.mservice.nlquery.engine.QueryResult;
import kd.mpscmm.msplan.mservice.nlquery.engine.QueryResultSerializer;
import kd.mpscmm.msplan.mservice.nlquery.metadata.EntityRegistry;
import kd.mpscmm.msplan.mservice.nlquery.model.QueryCondition;
import kd.mpscmm.msplan.mservice.nlquery.model.StructuredQuery;

/**
 * 自然语言查询服务测试
 */
class NaturalLanguageQueryServiceTest {

    /**
     * Created anew for every test, after the sample data has been reloaded.
     */
    private NaturalLanguageQueryService service;

    @BeforeEach
    void setUp() throws Exception {
        // The sample data is reloaded before every test, so each test starts from the same records
        // whatever earlier tests saved or registered.
        Platform.load("stubs/platform.json");
        service = new NaturalLanguageQueryService();
    }

    @Test
    void resolveEntityByRegisteredNameOrNumber() {
        // The same lookup accepts a registered business name or an entity number; an unknown name
        // comes back as a JSON object with an error text rather than as an exception.
        assertEquals("mps_orderpoolmodel", JSON.parseObject(service.resolveEntity("订单池")).getString("entityNumber"));
        assertEquals("mrp_runlog", JSON.parseObject(service.resolveEntity("mrp_runlog")).getString("entityNumber"));
        assertEquals("实体[不存在]未注册", JSON.parseObject(service.resolveEntity("不存在")).getString("error"));
        // The name is registered with spaces around it and then looked up without them, so the
        // lookup is expected to match in spite of the spaces.
        EntityRegistry.register("  运行日志 ", "mrp_runlog");
        assertEquals("mrp_runlog", JSON.parseObject(service.resolveEntity("运行日志")).getString("entityNumber"));
    }

    @Test
    void resolveFieldsExactAndPartial() {
        // Of three names, "需求数量" matches exactly, "供应数" matches "供应数量" only in part, and the
        // unknown one is dropped. That leaves two fields in the order asked for: qty, then
        // supplyqty.
        JSONArray fields = JSON.parseArray(service.resolveFields("订单池", Arrays.asList("需求数量", "供应数", "不存在的字段")));
        assertEquals(2, fields.size());
        assertEquals("qty", fields.getJSONObject(0).getString("fieldKey"));
        assertEquals("DecimalProp", fields.getJSONObject(0).getString("propertyType"));
        assertEquals("supplyqty", fields.getJSONObject(1).getString("fieldKey"));
        // For an unknown entity the result is an object with success false instead of an array.
        assertFalse(JSON.parseObject(service.resolveFields("不存在", Collections.singletonList("数量"))).getBooleanValue("success"));
    }

    @Test
    void describeEntityFieldsListsQueryableFields() {
        // Each listed field must offer id, number and name if it is base data, and value
        // otherwise.
        JSONArray fields = JSON.parseArray(service.describeEntityFields("订单池"));
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            keys.add(field.getString("fieldKey"));
            List<String> expected = field.getBooleanValue("baseData") ? Arrays.asList("id", "number", "name") : Collections.singletonList("value");
            assertEquals(expected, field.getJSONArray("availableAttributes").toJavaList(String.class));
        }
        // The keys are compared as a set of twelve, so a missing or an extra queryable field fails
        // the test, whatever order the fields come in.
        assertEquals(new HashSet<>(Arrays.asList("billno", "material", "org", "qty", "priority", "demanddate", "urgent",
                "remark", "unit", "srcorg", "supplyqty", "supplytype")), keys);
    }

    @Test
    void executeQueryReturnsRowsByDisplayName() {
        StructuredQuery query = new StructuredQuery();
        query.setEntityName("订单池");
        // Columns are asked for by display name, and each row is keyed by the same display names.
        query.setSelectFields(Arrays.asList("单据编号", "物料", "来源组织编码", "需求数量", "需求日期", "是否加急", "备注", "供应数量"));
        QueryCondition condition = new QueryCondition();
        condition.setFieldName("单据编号");
        condition.setValue("DD-001");
        // The condition has no operator, only a value. The test expects two rows and reads the
        // second.
        query.setConditions(Collections.singletonList(condition));
        JSONObject result = JSON.parseObject(service.executeQuery(query));
        assertTrue(result.getBooleanValue("success"));
        assertEquals("mps_orderpoolmodel", result.getString("entity"));
        assertEquals(2, result.getIntValue("total"));
        JSONObject row = result.getJSONArray("rows").getJSONObject(1);
        // A base-data field comes out as its name, and the source organization as its code.
        assertEquals("轴承", row.getString("物料"));
        assertEquals("200", row.getString("来源组织编码"));
        // Dates come out as "yyyy-MM-dd HH:mm:ss" text, and the flag as a JSON boolean.
        assertEquals("2026-12-01 08:00:00", row.getString("需求日期"));
        assertEquals(Boolean.TRUE, row.getBoolean("是否加急"));
        assertEquals("客户要求提前交货", row.getString("备注"));
        // compareTo ignores scale, so a value of 5.5 or 5.50 passes alike.
        assertEquals(0, row.getBigDecimal("供应数量").compareTo(new java.math.BigDecimal("5.5")));
        // 行集合为 null 时按 0 行输出
        JSONObject empty = JSON.parseObject(new QueryResultSerializer().serialize(new QueryResult("mps_orderpoolmodel", Collections.emptyList(), null)));
        // The serializer is called directly here, without the service.
        assertTrue(empty.getBooleanValue("success"));
        assertEquals(0, empty.getJSONArray("rows").size());
    }

    @Test
    void executeQueryFromJsonParsesOrReportsError() {
        // With limit 2 the total stops at 2; without a limit the same query gives 4 rows.
        JSONObject result = query("{\"entityName\":\"订单池\",\"selectFields\":[\"单据编号\"],\"limit\":2}");
        assertTrue(result.getBooleanValue("success"));
        assertEquals(2, result.getIntValue("total"));
        // Bad JSON is reported in the error field with a fixed prefix, not thrown.
        assertTrue(query("{bad json").getString("error").startsWith("JSON解析失败: "));
    }

    @Test
    void operatorsFilterRows() {
        // The operators come in mixed spellings (not_in, startsWith, endswith, "is null",
        // isnotnull), so the service is expected to accept each of these forms. Priorities traced
        // from the results: ids 1 and 4 have 1, id 3 has 3, and id 2 has a value above 1 other
        // than 3.
        assertEquals(ids(1, 4), ids(where("{\"fieldName\":\"需求数量\",\"operator\":\"between\",\"rangeStart\":\"6\",\"rangeEnd\":\"15\"}")));
        assertEquals(ids(1, 3, 4), ids(where("{\"fieldName\":\"优先级\",\"operator\":\"in\",\"values\":[\"1\",\"3\"]}")));
        assertEquals(ids(2, 3), ids(where("{\"fieldName\":\"优先级\",\"operator\":\"not_in\",\"values\":[\"1\"]}")));
        assertEquals(ids(1, 2, 3), ids(where("{\"fieldName\":\"单据编号\",\"operator\":\"contains\",\"value\":\"D-00\"}")));
        assertEquals(ids(4), ids(where("{\"fieldName\":\"单据编号\",\"operator\":\"startsWith\",\"value\":\"XS\"}")));
        assertEquals(ids(3), ids(where("{\"fieldName\":\"单据编号\",\"operator\":\"endswith\",\"value\":\"03\"}")));
        // Only id 4 has no unit, and isnotnull gives exactly the other three.
        assertEquals(ids(4), ids(where("{\"fieldName\":\"计量单位\",\"operator\":\"is null\"}")));
        assertEquals(ids(1, 2, 3), ids(where("{\"fieldName\":\"计量单位\",\"operator\":\"isnotnull\"}")));
        assertEquals(ids(2, 3), ids(where("{\"fieldName\":\"优先级\",\"operator\":\"gt\",\"value\":\"1\"}")));
        assertEquals(ids(1), ids(where("{\"fieldName\":\"备注\",\"operator\":\"contains\",\"value\":\"提前\"}")));
        // Ids 3 and 4 have no remark, and "contains 提前" matches id 1 only.
        assertEquals(ids(3, 4), ids(where("{\"fieldName\":\"备注\",\"operator\":\"is null\"}")));
    }

    @Test
    void idShortCutAndQueryAttribute() {
        // "ID" and "id" both reach the primary key. The space in " 3" does not stop a match, and a
        // value that is not a number makes the whole query fail rather than return no rows.
        assertEquals(ids(2), ids(where("{\"fieldName\":\"ID\",\"value\":\"2\"}")));
        assertEquals(ids(1, 3), ids(where("{\"fieldName\":\"id\",\"operator\":\"in\",\"values\":[\"1\",\" 3\"]}")));
        assertFalse(where("{\"fieldName\":\"id\",\"value\":\"abc\"}").getBooleanValue("success"));
        // With no queryAttribute, base data is compared by name ("轴承" gives ids 1 and 4); number
        // and id pick the other attributes.
        assertEquals(ids(1, 4), ids(where("{\"fieldName\":\"物料\",\"value\":\"轴承\"}")));
        assertEquals(ids(2), ids(where("{\"fieldName\":\"物料\",\"value\":\"M002\",\"queryAttribute\":\"number\"}")));
        assertEquals(ids(3), ids(where("{\"fieldName\":\"物料\",\"value\":\"3\",\"queryAttribute\":\"id\"}")));
    }

    @Test
    void valuesConvertByPropertyType() {
        // A date-only value is accepted: "ge 2026-12-10" keeps ids 3 and 4.
        assertEquals(ids(3, 4), ids(where("{\"fieldName\":\"需求日期\",\"operator\":\"ge\",\"value\":\"2026-12-10\"}")));
        // 仅有日期的结束值包含当天全部时间
        assertEquals(ids(1, 2, 3), ids(where("{\"fieldName\":\"需求日期\",\"operator\":\"between\",\"rangeStart\":\"2026-12-01\",\"rangeEnd\":\"2026-12-10\"}")));
        // The flag accepts "是" and "否", and these split the four rows into {1, 4} and {2, 3}.
        assertEquals(ids(1, 4), ids(where("{\"fieldName\":\"是否加急\",\"value\":\"是\"}")));
        assertEquals(ids(2, 3), ids(where("{\"fieldName\":\"是否加急\",\"value\":\"否\"}")));
    }

    @Test
    void organizationControlFilter() {
        // %s takes either an org property with its leading comma or nothing.
        String material = "{\"entityName\":\"物料\",\"selectFields\":[\"物料编码\"]%s}";
        // Org code 200 narrows materials to ids 1 and 2. The full name "星河集团总部", an unknown org
        // and no org all leave every one of the five materials.
        assertEquals(ids(1, 2), ids(query(String.format(material, ",\"org\":\"200\""))));
        assertEquals(ids(1, 2, 3, 4, 5), ids(query(String.format(material, ",\"org\":\"星河集团总部\""))));
        assertEquals(ids(1, 2, 3, 4, 5), ids(query(String.format(material, ",\"org\":\"无此组织\""))));
        assertEquals(ids(1, 2, 3, 4, 5), ids(query(String.format(material, ""))));
        // A query with no selectFields succeeds; for the organization entity, org 200 gives ids
        // 100000 to 100002.
        assertEquals(ids(100000, 100001, 100002), ids(query("{\"entityName\":\"组织\",\"org\":\"200\"}")));
    }

    @Test
    void permissionFilterLimitsRows() {
        // With no condition at all, the expected set is exactly ids 1 to 4.
        assertEquals(ids(1, 2, 3, 4), ids(where(null)));
    }

    @Test
    void unqueryableColumnIsDroppedAndRetried() {
        // The unit column cannot be queried, so it is dropped and the query run again. The columns
        // then are ID first, then 单据编号, and all 4 rows still come back.
        JSONObject result = query("{\"entityName\":\"订单池\",\"selectFields\":[\"单据编号\",\"计量单位\"]}");
        assertEquals(Arrays.asList("ID", "单据编号"), names(result.getJSONArray("columns")));
        assertEquals(4, result.getIntValue("total"));
        // If every selected field is dropped, a fixed error comes back instead of a retry.
        assertEquals("所有展示字段均不可查询", query("{\"entityName\":\"订单池\",\"selectFields\":[\"计量单位\"]}").getString("error"));
        assertTrue(query("{\"entityName\":\"不存在\"}").getString("error").contains("未注册"));
    }

    private JSONObject query(String json) {
        // The service returns JSON text; parsing it here lets the tests read fields.
        return JSON.parseObject(service.executeQueryFromJson(json));
    }

    private JSONObject where(String condition) {
        // Wraps one condition in an order-pool query that selects 单据编号; null leaves out the
        // conditions key altogether.
        return query("{\"entityName\":\"订单池\",\"selectFields\":[\"单据编号\"]"
                + (condition == null ? "" : ",\"conditions\":[" + condition + "]") + "}");
    }

    /**
     * Builds the expected ids as a set, so row order never matters.
     */
    private static Set<Long> ids(long... ids) {
        Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    private static Set<Long> ids(JSONObject result) {
        // A failed query fails here and prints the whole response; ID is read even when only 单据编号
        // was selected.
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        Set<Long> set = new HashSet<>();
        JSONArray rows = result.getJSONArray("rows");
        for (int i = 0; i < rows.size(); i++) {
            set.add(rows.getJSONObject(i).getLong("ID"));
        }
        return set;
    }

    /**
     * Keeps the column names in response order, so the check above also tests that ID comes first.
     */
    private static List<String> names(JSONArray columns) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            names.add(columns.getJSONObject(i).getString("name"));
        }
        return names;
    }
}
