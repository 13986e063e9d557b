/*
 * Stand-in for the host platform: one query condition "property cp value", with the conditions
 * chained to it by and/or, read left to right. and and or change the filter they are called on
 * and return it. Values compare as SQL would: numbers by value (a numeric string against a number
 * too), base data by id, dates by time, like with % and _ wildcards; null matches no comparison.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * 查询过滤条件（平台替身）。
 */
public class QFilter {

    /** 属性路径 */
    private final String property;
    /** 比较符 */
    private final String cp;
    /** 比较值 */
    private final Object value;
    /** 串联的条件，true 为 AND，false 为 OR */
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** AND 串联另一条件，返回本条件 */
    public QFilter and(QFilter other) {
        chain.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    /** OR 串联一个新条件，返回本条件 */
    public QFilter or(String property, String cp, Object value) {
        chain.add(new Object[]{Boolean.FALSE, new QFilter(property, cp, value)});
        return this;
    }

    /**
     * 替身专用：本条件及串联条件用到的全部属性路径。
     */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (Object[] link : chain) {
            paths.addAll(((QFilter) link[1]).properties());
        }
        return paths;
    }

    /**
     * 替身专用：按属性路径取值，判断一行是否满足条件（从左到右求值）。
     */
    public boolean test(Function<String, Object> valueOf) {
        // The platform's QFilter is turned into a database query, while this stub tests one row in
        // memory. Each chained condition is folded in from left to right with no precedence, so
        // a.and(b).or(c) gives (a && b) || c. Every chained condition is evaluated even when the
        // result is already decided.
        boolean result = matches(valueOf.apply(property));
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(valueOf);
            result = (Boolean) link[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
            case "not in":
                if (actual == null) {
                    return false;
                }
                boolean found = false;
                for (Object item : (Collection<?>) value) {
                    Integer c = compare(actual, item);
                    found |= c != null && c == 0;
                }
                return found == "in".equals(cp);
            case "like":
            case "not like":
                return actual != null && value != null
                        && like(String.valueOf(actual), String.valueOf(value)) == "like".equals(cp);
            default:
                Integer c = compare(actual, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new KDException("unsupported compare operator " + cp);
                }
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** 比较两值，不可比（含 null）时为 null */
    private static Integer compare(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = toNumber(left);
            BigDecimal r = toNumber(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    private static BigDecimal toNumber(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
