/*
 * Turns a StructuredQuery into one QueryServiceHelper call. The entity name is resolved to a
 * number, display names to FieldRef columns and conditions to QFilters, and an optional extra
 * filter is appended. The select string is built from the column types and always starts with id.
 * If the platform rejects a column because its property does not exist, that column is removed
 * from a working copy and the query is retried, so the returned QueryResult lists only the columns
 * actually queried.
 */
package kd.mpscmm.msplan.mservice.nlquery.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.nlquery.filter.FilterConditionBuilder;
import kd.mpscmm.msplan.mservice.nlquery.metadata.MetadataResolver;
import kd.mpscmm.msplan.mservice.nlquery.model.FieldRef;
import kd.mpscmm.msplan.mservice.nlquery.model.StructuredQuery;

/**
 * 查询执行引擎，将结构化查询转换为 BOS QueryServiceHelper 调用
 */
public class QueryExecuteEngine {

    private static final Log logger = LogFactory.getLog(QueryExecuteEngine.class);
    private static final String MODULE_NAME = "mpscmm-msplan-mservice";
    /**
     * Captures the dotted property path from a message such as property org.name does not exist,
     * giving org.name.
     */
    private static final Pattern MISSING_FIELD = Pattern.compile("property\\s+([\\w.]+)\\s+does not exist");

    private final MetadataResolver metadataResolver;
    private final FilterConditionBuilder filterBuilder;

    private static final String LARGE_TEXT_PROP = "LargeTextProp";

    public QueryExecuteEngine(MetadataResolver metadataResolver) {
        this.metadataResolver = metadataResolver;
        this.filterBuilder = new FilterConditionBuilder(metadataResolver);
    }

    /**
     * 执行结构化查询，返回查询结果
     *
     * @param query 结构化查询
     * @return 查询结果
     */
    public QueryResult execute(StructuredQuery query) {
        return executeWithExtraFilter(query, null);
    }

    /**
     * 执行结构化查询，并允许注入额外的公共 QFilter（如权限过滤器）
     *
     * @param query       结构化查询
     * @param extraFilter 额外注入的过滤条件，可为 null
     * @return 查询结果
     */
    public QueryResult executeWithExtraFilter(StructuredQuery query, QFilter extraFilter) {
        String entityNumber = resolveEntity(query.getEntityName());
        // Copied into a new mutable list because removeColumn deletes from it during retries; the
        // trimmed list is the one handed to QueryResult.
        List<FieldRef> columns = new ArrayList<>(resolveColumns(entityNumber, query.getSelectFields()));
        QFilter[] filters = filterBuilder.build(entityNumber, query.getConditions());
        // The extra filter goes in as one more array entry, placed after the condition filters in
        // the array passed to the query.
        if (extraFilter != null) {
            QFilter[] merged = new QFilter[filters.length + 1];
            System.arraycopy(filters, 0, merged, 0, filters.length);
            merged[filters.length] = extraFilter;
            filters = merged;
        }

        // 若查询报字段不存在，则剔除该列重试，最多尝试列数+1次
        int maxAttempts = columns.size() + 1;
        // Each failed attempt either removes exactly one column and continues, or rethrows. With
        // two columns both rejected, attempt 0 drops one and attempt 1 drops the second, then
        // throws because none remain.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            String selectString = buildSelectString(columns);
            logger.info("NLQ execute: entity=" + entityNumber + ", select=" + selectString
                    + ", filterCount=" + filters.length + ", limit=" + query.getLimit());
            try {
                DynamicObjectCollection rows = QueryServiceHelper.query(
                        entityNumber, selectString, filters, null, query.getLimit());
                return new QueryResult(entityNumber, columns, rows);
            } catch (RuntimeException e) {
                // An exception whose cause chain names no missing property, or names one that
                // matches no column, is rethrown unchanged.
                String badField = parseMissingField(e);
                // 明确的“属性不存在”（报错字段能对上某一列）
                if (badField != null && removeColumn(columns, badField)) {
                    logger.warn("NLQ drop unqueryable field [" + badField + "] and retry, remaining=" + columns.size());
                    // Stops rather than retrying with only id, since a query that asked for fields
                    // but can show none is reported as an error.
                    if (columns.isEmpty()) {
                        throw new IllegalArgumentException(
                                ResManager.loadKDString("所有展示字段均不可查询",
                                        "QueryExecuteEngine_0", MODULE_NAME), e);
                    }
                    continue;
                }
                throw e;
            }
        }
        // Reached only if the loop ends without returning or throwing.
        throw new IllegalStateException(
                ResManager.loadKDString("NLQ 查询重试次数超出预期，可能存在无法解析的字段",
                        "QueryExecuteEngine_1", MODULE_NAME));
    }

    /** 从异常链中提取 “property XXX does not exist” 的属性全路径 */
    private String parseMissingField(Throwable e) {
        // Walks the cause chain because the platform message may be wrapped. Null messages are
        // skipped and the first message that matches wins.
        for (Throwable cur = e; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg == null) {
                continue;
            }
            Matcher m = MISSING_FIELD.matcher(msg);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    /** 移除与报错字段对应的列（路径相等，或为基础资料的 path.name/path.number），是否命中 */
    private boolean removeColumn(List<FieldRef> columns, String errField) {
        for (int i = 0; i < columns.size(); i++) {
            FieldRef col = columns.get(i);
            String path = col.getQueryPath();
            // Base-data columns are selected as path.name and path.number, and large-text columns
            // as path_tag, so an error on any of these also removes the column. Only the first
            // matching column is removed.
            boolean hit = path.equals(errField)
                    || (col.isBaseData() && (errField.equals(path + ".name") || errField.equals(path + ".number")))
                    || (LARGE_TEXT_PROP.equals(col.getPropertyType()) && errField.equals(path + "_tag"));
            if (hit) {
                columns.remove(i);
                return true;
            }
        }
        return false;
    }

    /** 解析实体名为实体标识，未注册时抛出异常 */
    private String resolveEntity(String entityName) {
        // Unlike the service's metadata calls, which return error JSON for an unknown entity, this
        // throws so the caller's catch builds the message.
        String entityNumber = metadataResolver.resolveEntityNumber(entityName);
        if (entityNumber == null) {
            throw new IllegalArgumentException(
                    String.format(
                            ResManager.loadKDString("实体[%1$s]未注册，无法解析实体标识",
                                                    "QueryExecuteEngine_2", MODULE_NAME),
                            entityName));
        }
        return entityNumber;
    }

    /**
     * 将中文展示字段名列表解析为 FieldRef 列表（保留字段类型信息，供 buildSelectString 使用）。
     * 空列表 = 不指定展示字段 → 只查询 id。
     */
    private List<FieldRef> resolveColumns(String entityNumber, List<String> chineseFieldNames) {
        // Selecting no fields is allowed and yields only the id column. Naming fields of which
        // none resolve throws below instead.
        if (chineseFieldNames == null || chineseFieldNames.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<FieldRef> columns = metadataResolver.resolveFields(entityNumber, chineseFieldNames);
        if (columns.isEmpty()) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("未能解析出任何有效展示字段",
                                            "QueryExecuteEngine_3", MODULE_NAME));
        }
        return columns;
    }

    /** 构建 QueryServiceHelper 所需的逗号分隔 select 字符串 */
    private String buildSelectString(List<FieldRef> columns) {
        // id always comes first. Example: base-data org, large-text remark and plain qty give
        // id,org.name,org.number,remark_tag,qty.
        List<String> selectParts = new ArrayList<>(columns.size() + 1);
        selectParts.add("id");
        for (FieldRef col : columns) {
            String path = col.getQueryPath();
            // 基础资料字段：提取 name 和 number
            if (col.isBaseData()) {
                selectParts.add(path + ".name");
                selectParts.add(path + ".number");
            } else if (LARGE_TEXT_PROP.equals(col.getPropertyType())) {
                // 大文本字段：查询时用 {field}_tag 字段名
                selectParts.add(path + "_tag");
            } else {
                selectParts.add(path);
            }
        }
        return String.join(",", selectParts);
    }
}
