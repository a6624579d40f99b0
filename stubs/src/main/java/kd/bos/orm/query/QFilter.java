// Stand-in for the platform: a filter on (dotted) property paths, evaluated in Java on data objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.property.BasedataProp;

/**
 * Each filter holds one condition and a list of nests, and and/or append to this filter and return
 * it. test starts from its own condition and folds the nests in strictly left to right, with no
 * precedence: a.or(b).and(c) evaluates as (a or b) and c. A reference property compares by its
 * stored id. A dotted path through an entry collection gathers one value per row, and the
 * condition holds if any value matches. Objects are reduced to their id and locale strings to
 * their text. Numbers compare as BigDecimal, so 1 equals 1.0, and null equals any value that reads
 * as zero. An empty string counts as null for "is null". like turns % and _ into regex wildcards,
 * quotes every other character and must match the whole text. An unknown operator throws
 * IllegalArgumentException.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** ANDs the other filter onto this one, changing this filter. */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** ORs the other filter onto this one, changing this filter. */
    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    public void setNests(List<QFilterNest> nests) {
        this.nests = nests;
    }

    /** Whether the object passes this filter: its own condition, then each nest left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.getOp())) {
                result = result || nest.getFilter().test(obj);
            } else {
                result = result && nest.getFilter().test(obj);
            }
        }
        return result;
    }

    /** Whether the object passes every filter given (null filters are skipped). */
    public static boolean testAll(DynamicObject obj, Collection<QFilter> filters) {
        for (QFilter f : filters) {
            if (f != null && !f.test(obj)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchSelf(DynamicObject obj) {
        String op = cp.trim().toLowerCase();
        if ("1".equals(property.trim())) {
            return compare("1", op, value);
        }
        for (Object actual : valuesOf(obj, property.trim())) {
            if (compare(actual, op, value)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> valuesOf(DynamicObject obj, String path) {
        if (obj.getDataEntityType() != null && obj.getDataEntityType().getProperty(path) instanceof BasedataProp) {
            // A reference compares by the id it stores, as the column does, whether or not the row exists.
            return Collections.singletonList(obj.get(path + ".id"));
        }
        if (obj.values().containsKey(path)) {
            return Collections.singletonList(obj.get(path));
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = obj.values().containsKey(path.substring(0, dot)) || obj.getDataEntityType() != null
                    ? obj.get(path.substring(0, dot)) : null;
            if (head instanceof DynamicObjectCollection) {
                List<Object> all = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) head) {
                    all.addAll(valuesOf(row, path.substring(dot + 1)));
                }
                return all;
            }
        }
        return Collections.singletonList(obj.get(path));
    }

    static boolean compare(Object value, String op, Object expected) {
        Object actual = plain(value);
        switch (op) {
            case "=":
                return eq(actual, expected);
            case "!=":
            case "<>":
                return !eq(actual, expected);
            case ">":
                return actual != null && cmp(actual, expected) > 0;
            case ">=":
                return actual != null && cmp(actual, expected) >= 0;
            case "<":
                return actual != null && cmp(actual, expected) < 0;
            case "<=":
                return actual != null && cmp(actual, expected) <= 0;
            case "in":
                return items(expected).stream().anyMatch(v -> eq(actual, v));
            case "not in":
                return items(expected).stream().noneMatch(v -> eq(actual, v));
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(expected));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(expected));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static List<Object> items(Object expected) {
        List<Object> list = new ArrayList<>();
        if (expected == null) {
            return list;
        }
        if (expected instanceof Collection) {
            list.addAll((Collection<?>) expected);
        } else if (expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                list.add(Array.get(expected, i));
            }
        } else {
            list.add(expected);
        }
        return list;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            if (a == null && b == null) {
                return true;
            }
            BigDecimal other = number(a == null ? b : a);
            return other != null && other.signum() == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da.getTime() == db.getTime();
        }
        if (a instanceof Boolean && b instanceof String && !((String) b).matches("[01]")) {
            return a.toString().equalsIgnoreCase((String) b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static int cmp(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (b == null) {
            return 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Object shown = value != null && value.getClass().isArray() ? items(value) : value;
        sb.append(property).append(' ').append(cp).append(' ').append(shown);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp().toUpperCase()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One filter joined to another by "and" or "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;
        private String op;
        private QFilter filter;

        public QFilterNest() {
        }

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public void setFilter(QFilter filter) {
            this.filter = filter;
        }
    }
}
