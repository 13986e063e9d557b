/*
 * Stand-in for the host platform: the in-memory state of the platform, loaded from one platform
 * data file (context, permissions, entities with their fields, entries, base-data control, use
 * range and rows), and the query engine that answers select paths and filters on it. Only the
 * stand-in classes, the host example and the tests use this class.
 */
package kd.bos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * 平台内存状态与查询引擎（平台替身）。
 */
public final class Platform {

    /** 上下文：userId、orgId */
    private static JSONObject context = new JSONObject();
    /** 权限过滤条件定义，按实体 */
    private static JSONObject permissions = new JSONObject();
    /** 实体类型，按实体标识 */
    private static Map<String, MainEntityType> types = new HashMap<>();
    /** 数据行，按实体标识 */
    private static Map<String, List<DynamicObject>> rows = new HashMap<>();
    /** 开启基础资料控制的实体 */
    private static Set<String> ctrlEntities = new HashSet<>();
    /** 使用范围：实体 -> 组织 -> 数据 id */
    private static Map<String, Map<Long, Set<Long>>> useRange = new ConcurrentHashMap<>();
    /** 下一个可用 id */
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);

    private Platform() {
    }

    /**
     * 从平台数据文件加载，替换全部内存状态。
     */
    public static synchronized void load(String path) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        context = data.getJSONObject("context");
        permissions = data.containsKey("permissions") ? data.getJSONObject("permissions") : new JSONObject();
        types = new HashMap<>();
        rows = new HashMap<>();
        ctrlEntities = new HashSet<>();
        useRange = new ConcurrentHashMap<>();
        JSONObject entities = data.getJSONObject("entities");
        for (String number : entities.keySet()) {
            JSONObject def = entities.getJSONObject(number);
            MainEntityType type = new MainEntityType(number);
            addFields(type, def.getJSONObject("fields"));
            JSONObject entries = def.containsKey("entries") ? def.getJSONObject("entries") : new JSONObject();
            for (String key : entries.keySet()) {
                EntityType entry = new EntityType(key);
                addFields(entry, entries.getJSONObject(key).getJSONObject("fields"));
                type.getAllEntities().put(key, entry);
            }
            types.put(number, type);
            if (def.getBooleanValue("ctrl")) {
                ctrlEntities.add(number);
            }
            JSONObject range = def.containsKey("useRange") ? def.getJSONObject("useRange") : new JSONObject();
            for (String orgId : range.keySet()) {
                for (Object id : range.getJSONArray(orgId)) {
                    addUseRange(number, Long.valueOf(orgId), ((Number) id).longValue());
                }
            }
        }
        long maxId = 0L;
        for (String number : entities.keySet()) {
            List<DynamicObject> list = new CopyOnWriteArrayList<>();
            JSONArray defRows = entities.getJSONObject(number).getJSONArray("rows");
            for (int i = 0; defRows != null && i < defRows.size(); i++) {
                DynamicObject row = toObject(types.get(number), defRows.getJSONObject(i));
                list.add(row);
                maxId = Math.max(maxId, row.getLong("id"));
                for (String key : entryKeys(types.get(number))) {
                    for (DynamicObject entryRow : row.getDynamicObjectCollection(key)) {
                        maxId = Math.max(maxId, entryRow.getLong("id"));
                    }
                }
            }
            rows.put(number, list);
        }
        NEXT_ID.set(maxId + 1);
    }

    private static void addFields(EntityType type, JSONObject fields) {
        for (String key : fields.keySet()) {
            JSONObject def = fields.getJSONObject(key);
            String className = def.getString("type");
            FieldProp prop = newProp(className, key, def.getString("name"));
            prop.setDbIgnore(def.getBooleanValue("dbIgnore"));
            prop.setBaseEntityId(def.getString("baseEntity"));
            type.getFields().put(key, prop);
            if ("LargeTextProp".equals(className)) {
                type.getFields().put(key + "_tag", newProp("TextProp", key + "_tag", null));
            }
        }
    }

    private static FieldProp newProp(String className, String key, String displayName) {
        try {
            FieldProp prop = (FieldProp) Class.forName("kd.bos.entity.property." + className).newInstance();
            prop.setName(key);
            prop.setDisplayName(displayName == null ? null : new LocaleString(displayName));
            return prop;
        } catch (ReflectiveOperationException e) {
            throw new KDException("unknown property type " + className);
        }
    }

    private static DynamicObject toObject(EntityType type, JSONObject def) {
        DynamicObject object = new DynamicObject(type);
        for (String key : def.keySet()) {
            Object raw = def.get(key);
            EntityType entry = type instanceof MainEntityType ? ((MainEntityType) type).getAllEntities().get(key) : null;
            if (entry != null) {
                for (Object entryRow : (JSONArray) raw) {
                    object.getDynamicObjectCollection(key).add(toObject(entry, (JSONObject) entryRow));
                }
            } else {
                object.set(key, convert(type.getProperty(key), key, raw));
                // 大文本字段 x 只给出 x_tag 时，x 也存同一文本（平台在 x 中保留文本的前段）
                String largeText = key.endsWith("_tag") ? key.substring(0, key.length() - 4) : null;
                if (largeText != null && !def.containsKey(largeText) && type.getProperty(largeText) instanceof LargeTextProp) {
                    object.set(largeText, object.get(key));
                }
            }
        }
        return object;
    }

    private static Object convert(IDataEntityProperty prop, String key, Object raw) {
        if (raw == null) {
            return null;
        }
        String kind = "id".equals(key) ? "id" : prop == null ? "" : prop.getClass().getSimpleName();
        switch (kind) {
            case "id":
            case "BasedataProp":
            case "MulBasedataProp":
                return Long.valueOf(raw.toString());
            case "IntegerProp":
                return Integer.valueOf(raw.toString());
            case "DecimalProp":
                return new BigDecimal(raw.toString());
            case "BooleanProp":
                return Boolean.valueOf(raw.toString());
            case "DateTimeProp":
                try {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(raw.toString());
                } catch (ParseException e) {
                    throw new KDException("bad date " + raw + " of " + key);
                }
            default:
                return prop == null ? raw : raw.toString();
        }
    }

    /** 取主实体类型；未知实体抛 KDException */
    public static MainEntityType type(String number) {
        MainEntityType type = types.get(number);
        if (type == null) {
            throw new KDException("entity " + number + " does not exist");
        }
        return type;
    }

    /** 上下文中的长整数值 */
    public static long context(String key) {
        return context.getLongValue(key);
    }

    /** 实体是否开启基础资料控制 */
    public static boolean isCtrl(String number) {
        return ctrlEntities.contains(number);
    }

    /** 组织可用的数据 id */
    public static Set<Long> useRange(String number, long orgId) {
        return new HashSet<>(useRange.getOrDefault(number, new HashMap<>()).getOrDefault(orgId, new HashSet<>()));
    }

    /** 把数据加入组织的使用范围 */
    public static void addUseRange(String number, long orgId, long dataId) {
        useRange.computeIfAbsent(number, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(orgId, k -> ConcurrentHashMap.newKeySet()).add(dataId);
    }

    /** 实体的权限过滤条件，每次新建 */
    public static List<QFilter> permissionFilters(String number) {
        List<QFilter> filters = new ArrayList<>();
        JSONArray defs = permissions.getJSONArray(number);
        for (int i = 0; defs != null && i < defs.size(); i++) {
            JSONArray def = defs.getJSONArray(i);
            filters.add(new QFilter(def.getString(0), def.getString(1), def.get(2)));
        }
        return filters;
    }

    /** 按 id 取一行的副本，无则 null */
    public static DynamicObject find(String number, Object id) {
        DynamicObject row = row(number, id);
        return row == null ? null : row.copy();
    }

    private static DynamicObject row(String number, Object id) {
        for (DynamicObject row : rows(number)) {
            if (id != null && row.getLong("id") == Long.parseLong(id.toString())) {
                return row;
            }
        }
        return null;
    }

    private static List<String> entryKeys(MainEntityType type) {
        List<String> keys = new ArrayList<>(type.getAllEntities().keySet());
        keys.remove(type.getName());
        return keys;
    }

    private static List<DynamicObject> rows(String number) {
        type(number);
        return rows.get(number);
    }

    /**
     * 保存：新对象与新分录行分配下一个 id，再以副本替换或加入内存数据。
     */
    public static synchronized void save(DynamicObject object) {
        // Ids come from one counter shared by every entity and entry, which load sets to one above
        // the largest loaded id. For example, a file whose largest id is 42 gives the next new
        // record or entry row the id 43. The platform instead draws ids from its own id generator.
        if (object.getLong("id") == 0L) {
            object.set("id", NEXT_ID.getAndIncrement());
        }
        MainEntityType type = (MainEntityType) object.getDynamicObjectType();
        for (String key : entryKeys(type)) {
            for (DynamicObject entryRow : object.getDynamicObjectCollection(key)) {
                if (entryRow.getLong("id") == 0L) {
                    entryRow.set("id", NEXT_ID.getAndIncrement());
                }
            }
        }
        List<DynamicObject> list = rows(type.getName());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLong("id") == object.getLong("id")) {
                list.set(i, object.copy());
                return;
            }
        }
        list.add(object.copy());
    }

    /**
     * 查询：select 为逗号分隔的“路径 [as] 别名”；引用分录时每个分录行一行结果；
     * 各过滤条件为 AND 关系；top 小于等于 0 不限行数。
     */
    public static DynamicObjectCollection query(String number, String select, QFilter[] filters, int top) {
        MainEntityType type = type(number);
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+");
            columns.put(parts[parts.length - 1], parts[0]);
        }
        Set<String> paths = new LinkedHashSet<>(columns.values());
        for (QFilter filter : filters) {
            paths.addAll(filter.properties());
        }
        Set<String> usedEntries = new LinkedHashSet<>();
        for (String path : paths) {
            resolve(type, path, null, null);
            String first = path.split("\\.")[0];
            if (path.contains(".") && isEntry(type, first)) {
                usedEntries.add(first);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (DynamicObject row : rows.get(number)) {
            List<Map<String, DynamicObject>> combinations = new ArrayList<>();
            combinations.add(new HashMap<>());
            for (String key : usedEntries) {
                List<Map<String, DynamicObject>> expanded = new ArrayList<>();
                for (Map<String, DynamicObject> combination : combinations) {
                    Collection<DynamicObject> entryRows = row.getDynamicObjectCollection(key);
                    for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                        Map<String, DynamicObject> next = new HashMap<>(combination);
                        next.put(key, entryRow);
                        expanded.add(next);
                    }
                }
                combinations = expanded;
            }
            for (Map<String, DynamicObject> combination : combinations) {
                boolean match = true;
                for (QFilter filter : filters) {
                    match = match && filter.test(path -> resolve(type, path, row, combination));
                }
                if (!match) {
                    continue;
                }
                // Result rows carry no entity type in this stub, unlike the platform's query,
                // whose rows get a type built from the selected columns.
                DynamicObject out = new DynamicObject(null);
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    out.set(column.getKey(), resolve(type, column.getValue(), row, combination));
                }
                result.add(out);
                if (top > 0 && result.size() >= top) {
                    return result;
                }
            }
        }
        return result;
    }

    private static boolean isEntry(MainEntityType type, String key) {
        return entryKeys(type).contains(key);
    }

    /**
     * 沿路径取值（row 为 null 时只校验路径）：首段可为分录标识，基础资料字段后可接其实体的字段，
     * 以基础资料字段结尾时取所引用行的 id。不存在或不落库的属性抛 KDException。
     */
    private static Object resolve(MainEntityType main, String path, DynamicObject row, Map<String, DynamicObject> entryRows) {
        String[] segments = path.split("\\.");
        EntityType type = main;
        DynamicObject current = row;
        int i = 0;
        if (segments.length > 1 && isEntry(main, segments[0])) {
            type = main.getAllEntities().get(segments[0]);
            current = entryRows == null ? null : entryRows.get(segments[0]);
            i = 1;
        }
        for (; ; i++) {
            boolean last = i == segments.length - 1;
            FieldProp prop = (FieldProp) type.getProperty(segments[i]);
            boolean isId = last && "id".equals(segments[i]);
            if (!isId && (prop == null || prop.isDbIgnore() || (!last && prop.getBaseEntityId() == null))) {
                throw new KDException("property " + path + " does not exist");
            }
            Object value = current == null ? null : current.get(segments[i]);
            if (last) {
                return value;
            }
            type = type(prop.getBaseEntityId());
            current = value == null ? null : row(prop.getBaseEntityId(), value);
        }
    }
}
