/*
 * Renders a QueryResult into the success JSON shape, or a message into the error shape, with
 * success as the first key in both. Columns always begin with a fixed id entry. Each row is keyed
 * by column display name with ID first, so row keys line up with columns[].name. Each cell is read
 * with a strategy chosen by column type, matching the paths QueryExecuteEngine selected.
 */
package kd.mpscmm.msplan.mservice.nlquery.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.mservice.nlquery.model.FieldRef;

/**
 * QueryResult -> 标准化查询结果 JSON 字符串
 * 格式：{ "success": true, "entity": "xxx", "total": N, "columns": [...], "rows": [...] }
 */
public class QueryResultSerializer {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String LARGE_TEXT_PROP = "LargeTextProp";

    /**
     * 将查询结果序列化为标准化结果 JSON 字符串
     *
     * @param result 查询结果数据对象
     * @return 标准化查询结果
     */
    public String serialize(QueryResult result) {
        Map<String, Object> output = new LinkedHashMap<>(8);
        output.put("success", true);
        output.put("entity", result.getEntityNumber());
        output.put("total", result.getTotal());
        output.put("columns", buildColumns(result.getColumns()));
        output.put("rows", buildRows(result));
        // WriteMapNullValue keeps keys whose value is null, so every row carries every column key
        // even when a cell is empty.
        return JSON.toJSONString(output, SerializerFeature.WriteMapNullValue);
    }

    /**
     * 构建错误结果 JSON 字符串
     *
     * @param errorMessage 错误信息
     * @return 错误结果 JSON
     */
    public String serializeError(String errorMessage) {
        Map<String, Object> output = new LinkedHashMap<>(4);
        output.put("success", false);
        output.put("error", errorMessage);
        // A null message still appears as error: null, because of WriteMapNullValue.
        return JSON.toJSONString(output, SerializerFeature.WriteMapNullValue);
    }

    /** 构建列头标识列表（含固定 ID 列） */
    private List<Map<String, String>> buildColumns(List<FieldRef> columns) {
        List<Map<String, String>> columnList = new ArrayList<>(columns.size() + 1);
        Map<String, String> idColMap = new LinkedHashMap<>(4);
        idColMap.put("key", "id");
        idColMap.put("name", "ID");
        columnList.add(idColMap);
        for (FieldRef col : columns) {
            Map<String, String> colMap = new LinkedHashMap<>(4);
            // key holds the field key while name holds the display name; rows are keyed by name,
            // not key.
            colMap.put("key", col.getFieldKey());
            colMap.put("name", col.getDisplayName());
            columnList.add(colMap);
        }
        return columnList;
    }

    /** 构建数据行，ID 列作为第一列；key 使用列显示名，与 columns[].name 对齐 */
    private List<Map<String, Object>> buildRows(QueryResult result) {
        DynamicObjectCollection rows = result.getRows();
        // 行集合为 null 时按 0 行处理，与 QueryResult.getTotal 一致
        if (rows == null) {
            return new ArrayList<>(0);
        }
        List<FieldRef> columns = result.getColumns();
        List<Map<String, Object>> rowList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> rowMap = new LinkedHashMap<>(columns.size() + 1);
            rowMap.put("ID", row.get("id"));
            for (FieldRef col : columns) {
                // Two columns with the same display name share one map key, so the later value
                // replaces the earlier, while columns still lists both.
                rowMap.put(col.getDisplayName(), extractValue(row, col));
            }
            rowList.add(rowMap);
        }
        return rowList;
    }

    /** 提取 DynamicObject 中指定列的值，根据字段类型使用对应取值策略 */
    private Object extractValue(DynamicObject row, FieldRef col) {
        // Any exception while reading a cell yields null, so one unreadable value does not fail
        // the whole result.
        try {
            String path = col.getQueryPath();
            // 基础资料字段：按显示名在 name 与 number 间取值
            if (col.isBaseData()) {
                return extractBasedataValue(row, path, col.getDisplayName());
            }
            // 大文本字段：直接取 {field}_tag 字段
            if (LARGE_TEXT_PROP.equals(col.getPropertyType())) {
                // Reads the _tag path that the engine selected for large-text columns.
                return row.get(path + "_tag");
            }
            // 其余字段：使用 DynamicObject 的 get（直接路径取值），日期格式化为字符串
            Object value = row.get(path);
            if (value instanceof Date) {
                // A new formatter is made per call so that no SimpleDateFormat instance, which is
                // not thread-safe, is shared between calls.
                return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 提取基础资料字段值。
     * 展示字段名含"编码/编号"时优先取 number，为空时降级取 name；
     * 其余优先取 name，为空时降级取 number。
     */
    private Object extractBasedataValue(DynamicObject row, String path, String displayName) {
        String name = safeGetString(row, path + ".name");
        String number = safeGetString(row, path + ".number");
        // The check uses the localized texts loaded from resources. Example: a display name
        // containing the 编码 text, with an empty number and a present name, returns the name.
        boolean preferNumber = displayName != null
                && (displayName.contains(ResManager.loadKDString("编码", "QueryResultSerializer_0", "mpscmm-msplan-mservice"))
                        || displayName.contains(ResManager.loadKDString("编号", "QueryResultSerializer_1", "mpscmm-msplan-mservice")));
        if (preferNumber) {
            return (number != null && !number.isEmpty()) ? number : name;
        }
        return (name != null && !name.isEmpty()) ? name : number;
    }

    /**
     * Returns null instead of throwing when the key cannot be read from the row.
     */
    private String safeGetString(DynamicObject row, String key) {
        try {
            return row.getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
