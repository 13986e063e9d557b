/*
 * Resolves business-facing names to platform metadata: entity names to entity numbers, and field
 * display names to FieldRef objects carrying the ORM query path, property class name and base-data
 * details. The first lookup for an entity builds a display-name map across the main entity and its
 * entries, keeping only paths that pass the queryability checks, and stores it in fieldCache;
 * later lookups read that map. Lookups hand out copies, so callers may change them without
 * touching the cache. FilterConditionBuilder depends on the query path and property type name
 * recorded here.
 */
package kd.mpscmm.msplan.mservice.nlquery.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.nlquery.model.FieldMetadata;
import kd.mpscmm.msplan.mservice.nlquery.model.FieldRef;

/**
 * 平台元数据解析器：中文实体名 -&gt; 实体标识，中文字段名 -&gt; 字段属性。
 *
 * <p>基于平台元数据 API：{@link EntityMetadataCache}、{@link MainEntityType}、
 * {@link EntityType}、{@link BasedataProp} 等。</p>
 */
public class MetadataResolver {

    /**
     * Per-entity display-name maps, keyed by entity name and filled lazily; nothing in this class
     * clears it, so metadata changes after the first build are not seen by this instance.
     */
    private final Map<String, Map<String, FieldRef>> fieldCache = new ConcurrentHashMap<String, Map<String, FieldRef>>(16);
    /**
     * Remembers probe results per 'entity:path' key, so each non-stored base-data field normally
     * triggers one probe query per instance.
     */
    private final Map<String, Boolean> probeCache = new ConcurrentHashMap<String, Boolean>(16);

    /**
     * 将中文实体名解析为实体标识（Number / ID）。
     * 优先查 {@link EntityRegistry}，再用平台元数据缓存兜底按标识精确匹配。
     *
     * @param chineseName 中文实体名，例如"订单处理"
     * @return 实体标识，未命中返回 null
     */
    public String resolveEntityNumber(String chineseName) {
        if (chineseName == null || chineseName.isEmpty()) {
            return null;
        }
        // The trimmed text serves both as the registry key and as a candidate entity number.
        String trimmed = chineseName.trim();
        // 1. 硬映射表快速命中
        String number = EntityRegistry.getEntityNumber(trimmed);
        if (number != null) {
            return number;
        }
        // 2. 平台元数据缓存按实体标识精确查找（传入值本身即实体标识时命中）
        try {
            // As a fallback the input itself is tried as an entity number; any exception from the
            // metadata cache counts as no match.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(trimmed);
            if (entityType != null) {
                return trimmed;
            }
        } catch (Exception ignore) {
            // 平台未命中
        }
        return null;
    }

    /**
     * 获取平台主实体元数据（含字段集合）。
     */
    public MainEntityType getEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * 解析字段列表：中文字段名 -&gt; 平台字段属性。
     */
    public List<FieldRef> resolveFields(String entityNumber, List<String> chineseFieldNames) {
        // Names that resolve to nothing are dropped, so the result can be shorter than the input
        // and positions need not line up; fuzzy matching may also return the same field for two
        // names.
        List<FieldRef> result = new ArrayList<FieldRef>(chineseFieldNames.size());
        MainEntityType entityType = this.getEntityType(entityNumber);
        for (String chineseName : chineseFieldNames) {
            FieldRef ref = findFieldByDisplayName(entityType, chineseName);
            if (ref != null) {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * 按字段显示名（中文）查找字段。支持完全匹配与包含匹配。
     */
    public FieldRef findFieldByDisplayName(MainEntityType entityType, String chineseFieldName) {
        if (entityType == null || chineseFieldName == null || chineseFieldName.isEmpty()) {
            return null;
        }
        String target = chineseFieldName.trim();
        Map<String, FieldRef> cache = getFieldCache(entityType);
        // 精确命中
        FieldRef exact = cache.get(target);
        if (exact != null) {
            // A copy is returned so callers cannot alter the cached FieldRef.
            return this.copy(exact);
        }
        // 包含匹配：取显示名最长的匹配项
        FieldRef best = null;
        // Matching works in both directions and is case-sensitive: for target 'order qty', the
        // names 'qty' (inside the target) and 'order qty total' (containing it) both match, and
        // the longer one wins. Between equal lengths the first entry seen is kept, and map
        // iteration order is unspecified.
        for (Map.Entry<String, FieldRef> entry : cache.entrySet()) {
            String displayName = entry.getKey();
            if (displayName.contains(target) || target.contains(displayName)) {
                if (best == null || displayName.length() > best.getDisplayName().length()) {
                    best = entry.getValue();
                }
            }
        }
        return best == null ? null : this.copy(best);
    }

    /**
     * 列出实体的所有可查询字段显示名。
     */
    public Set<String> getFieldDisplayNames(String entityNumber) {
        MainEntityType entityType = this.getEntityType(entityNumber);
        // Returns the cache's live key view; the entity type must be non-null or getFieldCache
        // fails.
        return getFieldCache(entityType).keySet();
    }

    /**
     * 列出实体的所有字段元数据。
     */
    public List<FieldMetadata> describeFields(String entityNumber) {
        MainEntityType entityType = this.getEntityType(entityNumber);
        Map<String, FieldRef> cache = getFieldCache(entityType);
        List<FieldMetadata> result = new ArrayList<FieldMetadata>(cache.size());
        for (FieldRef ref : cache.values()) {
            result.add(toMetadata(ref));
        }
        return result;
    }

    /**
     * 列出单字段元数据，未找到返回 null。
     */
    public FieldMetadata describeField(String entityNumber, String chineseFieldName) {
        MainEntityType entityType = this.getEntityType(entityNumber);
        FieldRef ref = findFieldByDisplayName(entityType, chineseFieldName);
        return ref == null ? null : toMetadata(ref);
    }

    private FieldMetadata toMetadata(FieldRef ref) {
        FieldMetadata metadata = new FieldMetadata();
        metadata.setFieldName(ref.getDisplayName());
        metadata.setFieldKey(ref.getFieldKey());
        metadata.setPropertyType(ref.getPropertyType());
        metadata.setBaseData(ref.isBaseData());
        metadata.setBaseEntityId(ref.getBaseEntityId());
        // 可用属性：基础资料支持 id / number / name，其他字段只有 value
        List<String> attributes = new ArrayList<String>(3);
        if (ref.isBaseData()) {
            attributes.add("id");
            attributes.add("number");
            attributes.add("name");
        } else {
            attributes.add("value");
        }
        metadata.setAvailableAttributes(attributes);
        return metadata;
    }

    private Map<String, FieldRef> getFieldCache(MainEntityType entityType) {
        String entityNumber = entityType.getName();
        // computeIfAbsent builds the whole map inside the mapping function, so it is built at most
        // once per entity name even under concurrent calls.
        return this.fieldCache.computeIfAbsent(entityNumber, key -> buildFieldMap(entityType));
    }

    private Map<String, FieldRef> buildFieldMap(MainEntityType entityType) {
        String mainEntityName = entityType.getName();
        // getAllEntities is treated as including the main entity under its own name;
        // buildQueryPath leaves those fields unprefixed.
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Map<String, FieldRef> map = new ConcurrentHashMap<String, FieldRef>(64);
        for (Map.Entry<String, EntityType> entityEntry : allEntities.entrySet()) {
            String entityName = entityEntry.getKey();
            EntityType subEntity = entityEntry.getValue();
            Map<String, IDataEntityProperty> fields = subEntity.getFields();
            for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
                String fieldKey = entry.getKey();
                IDataEntityProperty property = entry.getValue();
                // 排除弹性域字段
                if (property instanceof FlexProp) {
                    continue;
                }
                String displayName = this.getDisplayName(property);
                // Fields without a display name cannot be found by name, so they are not indexed.
                if (displayName == null || displayName.isEmpty()) {
                    continue;
                }
                FieldRef ref = new FieldRef(displayName, fieldKey);
                // 查询路径：主实体字段直接用 fieldName；子实体字段用 entityKey.fieldName
                String queryPath = this.buildQueryPath(property, entityName, mainEntityName);
                // Paths failing the checks are dropped before anything is stored, so every cached
                // field has a non-empty query path.
                if (!this.isQueryablePath(entityType, queryPath, property)) {
                    continue;
                }
                ref.setQueryPath(queryPath);
                // This simple class name is what FilterConditionBuilder.convertValue
                // substring-matches to choose value types.
                ref.setPropertyType(property.getClass().getSimpleName());
                if (property instanceof BasedataProp) {
                    ref.setBaseData(true);
                    ref.setBaseEntityId(((BasedataProp) property).getBaseEntityId());
                } else if (property instanceof MulBasedataProp) {
                    ref.setBaseData(true);
                    ref.setBaseEntityId(((MulBasedataProp) property).getBaseEntityId());
                }
                // 同名优先保留主实体字段
                FieldRef existing = map.get(displayName);
                if (existing == null) {
                    map.put(displayName, ref);
                } else if (queryPath.indexOf('.') < 0 && existing.getQueryPath().indexOf('.') >= 0) {
                    map.put(displayName, ref);
                }
            }
        }
        return map;
    }

    private String buildQueryPath(IDataEntityProperty property, String owningEntityName, String mainEntityName) {
        String fieldName = property.getName();
        // A null owner or the main entity itself gives a bare field name; any other owner's key is
        // prefixed.
        if (owningEntityName == null || owningEntityName.equals(mainEntityName)) {
            return fieldName;
        }
        // 子实体（分录）字段：entryentity.field
        return owningEntityName + "." + fieldName;
    }

    /**
     * 判断平台元数据路径是否可用于普通 ORM 查询。
     * <p>子实体路径要求子实体与字段都存在且可查询；不落库的基础资料字段通过一次试探查询确认，
     * 其他不落库字段一律视为不可查询。</p>
     */
    private boolean isQueryablePath(MainEntityType entityType, String queryPath, IDataEntityProperty property) {
        if (queryPath == null || queryPath.isEmpty()) {
            return false;
        }
        try {
            // Only the first dot splits the path, which is read as entry key plus field name.
            int dot = queryPath.indexOf('.');
            if (dot >= 0) {
                String collection = queryPath.substring(0, dot);
                String fieldName = queryPath.substring(dot + 1);
                EntityType subEntity = entityType.getAllEntities().get(collection);
                if (subEntity == null) {
                    return false;
                }
                IDataEntityProperty subField = subEntity.findProperty(fieldName);
                return subField != null && this.isQueryableProperty(subField);
            }
            // Reached only for main-entity fields; entry fields are judged by isQueryableProperty,
            // which rejects non-stored fields unless they are base data.
            if (property.isDbIgnore()) {
                // 不落库的基础资料字段：用试探查询判断能否按 字段.name 查询
                if ((property instanceof BasedataProp) || (property instanceof MulBasedataProp)) {
                    return this.isQueryableByProbe(entityType.getName(), queryPath);
                }
                return false;
            }
            return entityType.getProperty(queryPath) != null && this.isQueryableProperty(property);
        } catch (Exception e) {
            // Any metadata exception marks the field unqueryable rather than failing the map
            // build.
            return false;
        }
    }

    private boolean isQueryableByProbe(String entityNumber, String queryPath) {
        String key = entityNumber + ":" + queryPath;
        Boolean cached = this.probeCache.get(key);
        if (cached != null) {
            return cached;
        }
        boolean ok;
        try {
            // Selects id plus path.name with no filter and a one-row limit, so the probe only
            // checks that the ORM accepts the path; an empty result still counts as success.
            DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber,
                    "id," + queryPath + ".name", new QFilter[0], null, 1);
            ok = rows != null;
        } catch (Exception e) {
            ok = false;
        }
        // Failures are cached too, so a field that fails once stays excluded for this instance.
        this.probeCache.put(key, ok);
        return ok;
    }

    private boolean isQueryableProperty(IDataEntityProperty property) {
        if (property instanceof FlexProp) {
            return false;
        }
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            // Base-data fields count as queryable only if their target entity loads and has a name
            // property, matching the '.name' path FilterConditionBuilder adds by default.
            return baseEntityId != null && !baseEntityId.isEmpty() && this.isBasedataEntity(baseEntityId);
        }
        if (property instanceof MulBasedataProp) {
            String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            return baseEntityId != null && !baseEntityId.isEmpty() && this.isBasedataEntity(baseEntityId);
        }
        // Any other property is queryable only if it is stored.
        return !property.isDbIgnore();
    }

    private boolean isBasedataEntity(String baseEntityId) {
        try {
            MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseEntityId);
            return baseType != null && baseType.getProperty("name") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private String getDisplayName(IDataEntityProperty property) {
        LocaleString localeString = property.getDisplayName();
        if (localeString == null) {
            return null;
        }
        // The locale value becomes the cache key, so the map keeps the names returned when the
        // entity was first built.
        return localeString.getLocaleValue();
    }

    private FieldRef copy(FieldRef src) {
        // Copies every attribute that buildFieldMap sets.
        FieldRef ref = new FieldRef(src.getDisplayName(), src.getFieldKey());
        ref.setQueryPath(src.getQueryPath());
        ref.setPropertyType(src.getPropertyType());
        ref.setBaseData(src.isBaseData());
        ref.setBaseEntityId(src.getBaseEntityId());
        return ref;
    }
}
