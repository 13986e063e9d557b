/*
 * Turns each parsed natural-language query condition into one platform QFilter and returns them as
 * an array. build sends every condition through buildSingle. buildSingle short-cuts id fields and
 * otherwise resolves the display name to a FieldRef through MetadataResolver. It then extends
 * base-data paths with .name, .number or .id, normalizes the operator, and hands off to the
 * between, in, null-check or comparison builder. Raw string values pass through convertValue,
 * which picks Boolean, Date, Long or BigDecimal by substring-matching the FieldRef's property type
 * name. Conditions whose field cannot be matched, or whose value list is empty, yield null and are
 * dropped.
 */
package kd.mpscmm.msplan.mservice.nlquery.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mservice.nlquery.metadata.MetadataResolver;
import kd.mpscmm.msplan.mservice.nlquery.model.FieldRef;
import kd.mpscmm.msplan.mservice.nlquery.model.QueryCondition;

/**
 * 把 {@link QueryCondition} 列表翻译为 {@link QFilter[]}。
 *
 * <p>本类只负责"单字段条件 -&gt; QFilter"的映射。</p>
 *
 * <p>支持的操作符（大小写、下划线、连字符与空白会被忽略）：</p>
 * <ul>
 *   <li>等于/不等于（equals / notequals / ne）</li>
 *   <li>比较（greaterthan / gt / greaterequals / ge / lessthan / lt / lessequals / le）</li>
 *   <li>范围（between）</li>
 *   <li>集合（in / notin）</li>
 *   <li>模糊（contains / like / startswith / endswith / notlike）</li>
 *   <li>空 / 非空（isnull / isnotnull）</li>
 * </ul>
 *
 * <p>基础资料字段：使用 {@code 字段.id / 字段.number / 字段.name} 区分 queryAttribute。
 * 默认 queryAttribute=name 时使用 name；显式 queryAttribute=number 时使用 number；
 * queryAttribute=id 时使用 id。</p>
 */
public class FilterConditionBuilder {

    /**
     * Used only to record conditions skipped because their field name resolved to nothing.
     */
    private static final Log LOGGER = LogFactory.getLog(FilterConditionBuilder.class);

    /**
     * Supplies entity metadata and display-name lookup; every condition except the id short-cut
     * goes through it.
     */
    private final MetadataResolver metadataResolver;

    public FilterConditionBuilder(MetadataResolver metadataResolver) {
        this.metadataResolver = metadataResolver;
    }

    /**
     * 构建筛选条件数组。无条件时返回空数组（不可为 null）。
     */
    public QFilter[] build(String entityNumber, List<QueryCondition> conditions) {
        // Null and empty lists both give a zero-length array, so the method never returns null.
        if (conditions == null || conditions.isEmpty()) {
            return new QFilter[0];
        }
        List<QFilter> filters = new ArrayList<QFilter>(conditions.size());
        for (QueryCondition condition : conditions) {
            QFilter filter = buildSingle(entityNumber, condition);
            // A null from buildSingle means the condition was skipped (unknown field or empty
            // value list); it is left out rather than failing the whole call, so the result can be
            // shorter than the input.
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private QFilter buildSingle(String entityNumber, QueryCondition condition) {
        // id 快速匹配：直接按 id 过滤
        String fieldName = condition.getFieldName();
        // Any letter case of id is caught here before metadata lookup, so the primary key works
        // even though it is never searched in the field cache.
        if ("id".equalsIgnoreCase(fieldName)) {
            return buildIdFilter(condition);
        }

        // The entity type and field are looked up per condition; the resolver caches the field map
        // per entity, so only the first lookup for an entity builds it.
        MainEntityType entityType = metadataResolver.getEntityType(entityNumber);
        FieldRef ref = metadataResolver.findFieldByDisplayName(entityType, fieldName);
        if (ref == null) {
            LOGGER.warn("NLQ filter skip: field not found for name=" + fieldName);
            return null;
        }

        // 解析实际查询路径与属性名（基础资料字段需要追加 .name/.number/.id）
        String propertyPath = resolvePropertyPath(ref, condition.getQueryAttribute());
        // normalizeOperator maps null or empty to equals and strips case and separators, so
        // 'Not_In' and 'not in' both arrive here as notin.
        String operator = normalizeOperator(condition.getOperator());

        switch (operator) {
            case "between":
                return buildBetween(propertyPath, ref, condition);
            case "in":
            case "notin":
                return buildIn(propertyPath, ref, condition, operator);
            case "isnull":
                // isnull and isnotnull ignore the condition's values entirely.
                return new QFilter(propertyPath, "is null", null);
            case "isnotnull":
                return new QFilter(propertyPath, "is not null", null);
            // Everything else, including unknown operators, goes to buildComparison, where
            // mapToQcp turns unrecognized names into '='.
            default:
                return buildComparison(propertyPath, ref, condition, operator);
        }
    }

    /** id 快速匹配：in / notin 按集合过滤，空 / 非空按空值判断，between 按范围，其余操作符一律按 id 等于处理。 */
    private QFilter buildIdFilter(QueryCondition condition) {
        String operator = normalizeOperator(condition.getOperator());
        if ("isnull".equals(operator) || "isnotnull".equals(operator)) {
            return new QFilter("id", "isnull".equals(operator) ? "is null" : "is not null", null);
        }
        if ("between".equals(operator)) {
            QFilter filter = new QFilter("id", ">=", Long.parseLong(condition.getRangeStart().trim()));
            return filter.and(new QFilter("id", "<=", Long.parseLong(condition.getRangeEnd().trim())));
        }
        if ("in".equals(operator) || "notin".equals(operator)) {
            List<String> rawValues = condition.getValues();
            // An empty or null list yields null, so the condition is dropped instead of producing
            // an empty in-list.
            if (rawValues == null || rawValues.isEmpty()) {
                return null;
            }
            Collection<Object> ids = new ArrayList<Object>(rawValues.size());
            for (String raw : rawValues) {
                // Each entry is trimmed and parsed as a long; a non-numeric entry throws
                // NumberFormatException out of build, unlike ordinary fields where failed
                // conversions fall back to the raw string.
                ids.add(Long.parseLong(raw.trim()));
            }
            String qcp = "in".equals(operator) ? "in" : "not in";
            return new QFilter("id", qcp, ids);
        }
        // 单值
        Long id = Long.parseLong(condition.getValue().trim());
        return new QFilter("id", "=", id);
    }

    private QFilter buildBetween(String propertyPath, FieldRef ref, QueryCondition condition) {
        // Both bounds come from getRangeStart and getRangeEnd, not getValue, and are converted
        // with the field's type; the range is inclusive at both ends. A date-only end bound covers
        // its whole day, so it becomes less than midnight of the next day.
        Object start = convertValue(ref, condition.getRangeStart());
        Object end = convertValue(ref, condition.getRangeEnd());
        String endQcp = "<=";
        if (end instanceof Date && condition.getRangeEnd().indexOf(':') < 0) {
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime((Date) end);
            nextDay.add(Calendar.DATE, 1);
            end = nextDay.getTime();
            endQcp = "<";
        }
        QFilter filter = new QFilter(propertyPath, ">=", start);
        filter.and(new QFilter(propertyPath, endQcp, end));
        return filter;
    }

    private QFilter buildIn(String propertyPath, FieldRef ref, QueryCondition condition, String operator) {
        List<String> rawValues = condition.getValues();
        if (rawValues == null || rawValues.isEmpty()) {
            return null;
        }
        // Each value is converted on its own with the same field type, so a numeric field gets a
        // list of Long or BigDecimal values.
        Collection<Object> converted = new ArrayList<Object>(rawValues.size());
        for (String raw : rawValues) {
            converted.add(convertValue(ref, raw));
        }
        String qcp = "in".equals(operator) ? "in" : "not in";
        return new QFilter(propertyPath, qcp, converted);
    }

    private QFilter buildComparison(String propertyPath, FieldRef ref, QueryCondition condition, String operator) {
        String qcp = mapToQcp(operator);
        Object value = convertValue(ref, condition.getValue());
        // contains/startswith/endswith：按操作符给值加上 % 通配符
        if ("like".equals(qcp) && value instanceof String) {
            String strVal = (String) value;
            if ("contains".equals(operator)) {
                value = "%" + strVal + "%";
            } else if ("startswith".equals(operator)) {
                value = strVal + "%";
            } else if ("endswith".equals(operator)) {
                value = "%" + strVal;
            }
        }
        return new QFilter(propertyPath, qcp, value);
    }

    /**
     * 解析查询路径：基础资料字段默认走 name。
     * queryAttribute = "id"   -> 字段.id（即基础资料主键）
     * queryAttribute = "number" -> 字段.number
     * queryAttribute = "name"/null -> 字段.name
     * 其他 queryAttribute -> 字段.queryAttribute
     */
    private String resolvePropertyPath(FieldRef ref, String queryAttribute) {
        // Non-base-data fields ignore queryAttribute. For a base-data field with path 'material',
        // null gives 'material.name', 'Number' gives 'material.number', and an unlisted attribute
        // 'code' is appended as is, giving 'material.code'.
        String path = ref.getQueryPath();
        if (!ref.isBaseData()) {
            return path;
        }
        if (queryAttribute == null || queryAttribute.isEmpty()
                || "name".equalsIgnoreCase(queryAttribute)) {
            return path + ".name";
        }
        if ("number".equalsIgnoreCase(queryAttribute)) {
            return path + ".number";
        }
        if ("id".equalsIgnoreCase(queryAttribute)) {
            return path + ".id";
        }
        return path + "." + queryAttribute;
    }

    private Object convertValue(FieldRef ref, String rawValue) {
        // Null or empty text becomes null before any type check, so the filter compares against
        // null.
        if (rawValue == null || rawValue.isEmpty()) {
            return null;
        }
        // The type is the property's simple class name recorded by MetadataResolver, matched by
        // substring in the order below; for example, any name containing Int yields a Long.
        String propertyType = ref.getPropertyType();
        if (propertyType == null) {
            return rawValue;
        }
        if (propertyType.contains("CheckBox") || propertyType.contains("Boolean")) {
            return toBoolean(rawValue);
        }
        if (propertyType.contains("Date") || propertyType.contains("Time")) {
            // Text that matches no date pattern falls through to the numeric checks and, failing
            // those, is returned as the raw string.
            Date date = parseDate(rawValue);
            if (date != null) {
                return date;
            }
        }
        if (propertyType.contains("Long") || propertyType.contains("Int") || propertyType.contains("Short")) {
            try {
                // Whole-number text becomes a Long; '12.5' on an integer field throws here and is
                // returned raw unless the type name also matches a decimal keyword below.
                return Long.parseLong(rawValue);
            } catch (NumberFormatException ignore) {
                // fall through
            }
        }
        // Qty, Amount, Price and Rate are matched as well, so typed quantity or price properties
        // convert to BigDecimal; invalid text falls back to the raw string.
        if (propertyType.contains("Decimal") || propertyType.contains("Float") || propertyType.contains("Double")
                || propertyType.contains("Qty") || propertyType.contains("Amount")
                || propertyType.contains("Price") || propertyType.contains("Rate")) {
            try {
                return new BigDecimal(rawValue);
            } catch (NumberFormatException ignore) {
                return rawValue;
            }
        }
        // Types matching no keyword keep the raw string, untrimmed.
        return rawValue;
    }

    private Boolean toBoolean(String rawValue) {
        String trimmed = rawValue.trim();
        // Only these spellings count as true, compared after trimming: the English words ignore
        // case, and the localized yes word must match exactly. Any other text, including 'false'
        // or typos, gives FALSE rather than an error.
        if ("true".equalsIgnoreCase(trimmed) || ResManager.loadKDString("是", "FilterConditionBuilder_0", "mpscmm-msplan-mservice").equals(trimmed)
                || "1".equals(trimmed) || "yes".equalsIgnoreCase(trimmed) || "Y".equalsIgnoreCase(trimmed)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Tried in this order and the first success wins; the full date-time pattern must come first
     * because SimpleDateFormat parses only a prefix, so the date-only pattern would also accept
     * date-time text and drop the time.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"
    };

    private Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            try {
                // A new SimpleDateFormat per attempt avoids sharing a non-thread-safe instance;
                // parsing uses the JVM default time zone.
                return new SimpleDateFormat(pattern).parse(text.trim());
            } catch (ParseException ignore) {
                // try next
            }
        }
        return null;
    }

    private String normalizeOperator(String operator) {
        if (operator == null || operator.isEmpty()) {
            return "equals";
        }
        // Example: 'Greater-Than' becomes 'greaterthan' and 'IS NULL' becomes 'isnull';
        // Locale.ROOT keeps lowercasing independent of the server locale.
        return operator.toLowerCase(Locale.ROOT).replaceAll("[_\\-\\s]", "");
    }

    private String mapToQcp(String normalizedOperator) {
        // between, in, notin and the null checks are handled before this is reached; any other
        // unrecognized name ends at '='.
        switch (normalizedOperator) {
            case "gt": case "greaterthan": return ">";
            case "lt": case "lessthan": return "<";
            case "ge": case "greaterequals": return ">=";
            case "le": case "lessequals": return "<=";
            case "ne": case "notequals": return "!=";
            case "like": case "contains": case "startswith": case "endswith": return "like";
            case "notlike": return "not like";
            case "equals":
            default: return "=";
        }
    }
}
