/*
 * Serves as the entry point for natural-language queries. Three metadata calls turn an entity name
 * or field names into entity numbers and field metadata, and two execution calls run a
 * StructuredQuery and return standardized JSON. Every public method returns a JSON string and
 * turns any exception into the serializer's error shape with success false, so callers never
 * receive a thrown exception. Before execution, an organization control filter and a permission
 * filter are built for the entity, ANDed together, and passed to the engine as one extra filter.
 * The engine and the metadata calls share one MetadataResolver.
 */
package kd.mpscmm.msplan.mservice.nlquery;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.nlquery.engine.QueryExecuteEngine;
import kd.mpscmm.msplan.mservice.nlquery.engine.QueryResult;
import kd.mpscmm.msplan.mservice.nlquery.engine.QueryResultSerializer;
import kd.mpscmm.msplan.mservice.nlquery.metadata.MetadataResolver;
import kd.mpscmm.msplan.mservice.nlquery.model.FieldMetadata;
import kd.mpscmm.msplan.mservice.nlquery.model.StructuredQuery;

/**
 * NLQ 统一入口门面
 * <p>
 * 聚合元数据解析、执行引擎与结果序列化，对外提供 5 个方法对应的实现逻辑。
 */
public class NaturalLanguageQueryService {

    private static final Log logger = LogFactory.getLog(NaturalLanguageQueryService.class);
    private static final String MODULE_NAME = "mpscmm-msplan-mservice";

    private final MetadataResolver metadataResolver;
    private final QueryExecuteEngine executeEngine;
    private final QueryResultSerializer resultSerializer;

    /**
     * The engine is given this same resolver instance, so entity and field lookups here and inside
     * the engine go through one object.
     */
    public NaturalLanguageQueryService() {
        this.metadataResolver = new MetadataResolver();
        this.executeEngine = new QueryExecuteEngine(metadataResolver);
        this.resultSerializer = new QueryResultSerializer();
    }

    /**
     * 解析实体标识，返回实体名及 number
     *
     * @param entityName 实体标识
     * @return JSON 字符串（含 entityName、entityNumber）或错误信息
     */
    public String resolveEntity(String entityName) {
        try {
            // A null number means the name is not registered. This is reported as error JSON
            // rather than thrown, so the caller gets the same shape as when an exception occurs.
            String entityNumber = metadataResolver.resolveEntityNumber(entityName);
            if (entityNumber == null) {
                return resultSerializer.serializeError(
                        String.format(
                                ResManager.loadKDString("实体[%1$s]未注册",
                                                        "NaturalLanguageQueryService_0",
                                                        MODULE_NAME),
                                entityName));
            }
            // Success returns a plain object with entityName and entityNumber, read through its
            // getters. It carries no success flag, unlike the serializer's query and error
            // results.
            return JSON.toJSONString(new EntityResolveResult(entityName, entityNumber));
        } catch (Exception e) {
            logger.error("NLQ resolveEntity error", e);
            return resultSerializer.serializeError(e.getMessage());
        }
    }

    /**
     * 批量解析字段名，返回字段元数据
     *
     * @param entityName 实体标识
     * @param fieldNames 中文字段名列表
     * @return JSON 数组字符串；失败时返回错误 JSON
     */
    public String resolveFields(String entityName, List<String> fieldNames) {
        try {
            String entityNumber = metadataResolver.resolveEntityNumber(entityName);
            if (entityNumber == null) {
                return resultSerializer.serializeError(
                        String.format(
                                ResManager.loadKDString("实体[%1$s]未注册",
                                                        "NaturalLanguageQueryService_0",
                                                        MODULE_NAME),
                                entityName));
            }

            // Names the resolver cannot describe are skipped silently. The array can therefore be
            // shorter than the input and does not show which names failed, and an empty input list
            // yields an empty array.
            List<FieldMetadata> fields = new ArrayList<>(fieldNames.size());
            for (String fieldName : fieldNames) {
                FieldMetadata meta = metadataResolver.describeField(entityNumber, fieldName);
                if (meta != null) {
                    fields.add(meta);
                }
            }
            return JSON.toJSONString(fields);
        } catch (Exception e) {
            logger.error("NLQ resolveFields error", e);
            return resultSerializer.serializeError(e.getMessage());
        }
    }

    /**
     * 获取实体全部字段信息
     *
     * @param entityName 实体标识
     * @return JSON 数组字符串；失败时返回错误 JSON
     */
    public String describeEntityFields(String entityName) {
        try {
            String entityNumber = metadataResolver.resolveEntityNumber(entityName);
            if (entityNumber == null) {
                return resultSerializer.serializeError(
                        String.format(
                                ResManager.loadKDString("实体[%1$s]未注册",
                                                        "NaturalLanguageQueryService_0",
                                                        MODULE_NAME),
                                entityName));
            }

            // Unlike resolveFields, the whole field list comes from the resolver in one call, with
            // no filtering here.
            List<FieldMetadata> fields = metadataResolver.describeFields(entityNumber);
            return JSON.toJSONString(fields);
        } catch (Exception e) {
            logger.error("NLQ describeEntityFields error", e);
            return resultSerializer.serializeError(e.getMessage());
        }
    }

    /**
     * 直接执行已有的结构化查询 JSON
     *
     * @param structuredQueryJson 结构化查询 JSON
     * @return 标准化结果 JSON
     */
    public String executeQueryFromJson(String structuredQueryJson) {
        try {
            // Only parse failures reach this catch and get the parse-error prefix, because
            // executeQuery catches its own exceptions and already returns error JSON.
            StructuredQuery query = JSON.parseObject(structuredQueryJson, StructuredQuery.class);
            return executeQuery(query);
        } catch (Exception e) {
            logger.error("NLQ executeQueryFromJson parse error", e);
            return resultSerializer.serializeError(
                    String.format(
                            ResManager.loadKDString("JSON解析失败: %1$s",
                                                    "NaturalLanguageQueryService_1",
                                                    MODULE_NAME),
                            e.getMessage()));
        }
    }

    /**
     * 执行结构化查询
     *
     * @param query 结构化查询
     * @return 标准化结果 JSON
     */
    public String executeQuery(StructuredQuery query) {
        try {
            // Java evaluates arguments left to right, so the control filter is built before the
            // permission filter, and either may be null. A failure in the permission lookup throws
            // and is caught below, so no query runs without that filter.
            QFilter extraFilter = mergeFilters(buildCtrlFilter(query), buildPermFilter(query));
            // The merged filter is appended after the engine's own condition filters, so it
            // restricts rows in addition to the user's conditions.
            QueryResult result = executeEngine.executeWithExtraFilter(query, extraFilter);
            return resultSerializer.serialize(result);
        } catch (Exception e) {
            logger.error("NLQ executeQuery error", e);
            return resultSerializer.serializeError(e.getMessage());
        }
    }

    // ==================== 内部辅助方法 ====================

    /** 两个QFilter做AND合并，任一为null则返回另一个 */
    private QFilter mergeFilters(QFilter first, QFilter second) {
        // Example: a null control filter and a permission filter P gives P. Both null gives null,
        // which the engine treats as no extra filter.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.and(second);
    }

    /**
     * 构建实体级权限+基础资料控制过滤器，调用 getPermAndBdCtrlFilter(null, entityNumber, null)。
     * 无过滤条件时返回 null（不过滤）；获取失败时抛出异常，查询不执行。
     */
    private QFilter buildPermFilter(StructuredQuery query) {
        // Entity resolution is repeated here, in buildCtrlFilter and in the engine. An unknown
        // entity skips the permission filter here, but the engine then throws for it.
        String entityNumber = metadataResolver.resolveEntityNumber(query.getEntityName());
        if (entityNumber == null) {
            return null;
        }
        try {
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            // Null is passed for the first and third arguments, so the filter is requested by
            // entity number alone. A null or empty list means the current user gets no extra
            // restriction.
            List<QFilter> qFilters = permissionService.getPermAndBdCtrlFilter(null, entityNumber, null);
            if (qFilters == null || qFilters.isEmpty()) {
                return null;
            }
            // 多个返回值是AND关系，合并
            QFilter result = null;
            // Null entries are skipped and the rest are chained with and, so filters A, B and C
            // become A.and(B).and(C).
            for (QFilter f : qFilters) {
                if (f == null) {
                    continue;
                }
                result = result == null ? f : result.and(f);
            }
            if (result != null) {
                logger.info("NLQ permFilter: entity=" + entityNumber
                            + ", userId=" + RequestContext.get().getCurrUserId());
            }
            return result;
        } catch (Throwable ex) {
            logger.warn("NLQ buildPermFilter: entity=" + entityNumber + " failed: " + ex.getMessage());
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * 若实体开启了基础资料数据控制，自动注入按组织过滤的条件
     */
    private QFilter buildCtrlFilter(StructuredQuery query) {
        String entityNumber = metadataResolver.resolveEntityNumber(query.getEntityName());
        if (entityNumber == null) {
            return null;
        }
        // Only an explicit TRUE enables the filter; null or FALSE from the helper skips it.
        Boolean isCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if (!Boolean.TRUE.equals(isCtrl)) {
            return null;
        }
        // 开启了组织控制才注入 org 过滤条件
        // 优先用查询中的 org 字段，找不到则 fallback 到当前会话 orgId
        Long useOrgId = resolveOrgId(query.getOrg());
        // Zero is treated the same as null, so a session without a usable organization ID runs
        // without the control filter.
        if (useOrgId == null || useOrgId == 0L) {
            logger.info("NLQ ctrlFilter skipped: entity=" + entityNumber + ", no valid org");
            return null;
        }
        logger.info("NLQ ctrlFilter: entity=" + entityNumber + ", orgId=" + useOrgId);
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
    }

    /**
     * 按组织编码或全称查找组织 ID。
     * 若查找失败则 fallback 到当前会话 orgId。
     */
    private Long resolveOrgId(String orgNameOrCode) {
        if (StringUtils.isNotEmpty(orgNameOrCode)) {
            String orgStr = orgNameOrCode.trim();
            // Matches the trimmed text against either number or fullname in bos_org and reads at
            // most one row. If several organizations match, whichever row comes back first wins.
            DynamicObjectCollection rows = QueryServiceHelper.query("bos_org", "id",
                    new QFilter[]{new QFilter("number", "=", orgStr)
                            .or("fullname", "=", orgStr)},
                    null, 1);
            if (rows != null && !rows.isEmpty()) {
                return rows.get(0).getLong("id");
            }
            logger.warn("NLQ resolveOrgId: org [" + orgStr + "] not found, fallback to context");
        }
        // Reached for null, empty or unmatched org text. The session value may itself be null or
        // zero, which buildCtrlFilter checks before using it.
        return RequestContext.get().getOrgId();
    }

    /**
     * 实体解析结果，序列化用
     */
    private static class EntityResolveResult {
        /**
         * Both values are set once in the constructor and serialized through the getters to form
         * resolveEntity's success JSON.
         */
        private String entityName;
        private String entityNumber;

        EntityResolveResult(String entityName, String entityNumber) {
            this.entityName = entityName;
            this.entityNumber = entityNumber;
        }

        public String getEntityName() {
            return entityName;
        }

        public String getEntityNumber() {
            return entityNumber;
        }
    }
}
