/*
 * Stand-in for the platform's query filter (kd.bos, the host that loads the plugins): a property
 * path, one of the operators =, !=, in, not in, and a value (scalar, collection or array). and()
 * adds to this filter and returns it. A path may go through references, into entry rows (when its
 * first part is an entry) and multi-basedata rows, where it matches when any row does. A basedata
 * value compares by id, booleans as 1 and 0, numbers and numeric strings by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (QFilter f : ands) {
            sb.append(" and ").append(f.toSerializedString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    /** Every path this filter and its and-filters name. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (QFilter f : ands) {
            paths.addAll(f.paths());
        }
        return paths;
    }

    /** Whether the bill matches; a path into the entry is read on the given row (null: no row). */
    public boolean matches(DynamicObject bill, String entry, DynamicObject row) {
        List<Object> found = resolve(bill, entry, row, property);
        List<Object> wanted = new ArrayList<>();
        if (value instanceof Collection) {
            wanted.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            wanted.addAll(Arrays.asList((Object[]) value));
        } else {
            wanted.add(value);
        }
        boolean any = false;
        for (Object f : found) {
            for (Object w : wanted) {
                any |= same(f, w);
            }
        }
        boolean ok = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) ? !any : any;
        for (QFilter f : ands) {
            ok &= f.matches(bill, entry, row);
        }
        return ok;
    }

    /** The values a path reads: through references, the entry row and multi-basedata rows. */
    public static List<Object> resolve(DynamicObject bill, String entry, DynamicObject row, String path) {
        String[] parts = path.trim().split("\\.");
        Object cur = bill;
        int i = 0;
        if (entry != null && parts[0].equals(entry)) {
            if (row == null) {
                return Collections.singletonList(null);
            }
            cur = row;
            i = 1;
        }
        return walk(cur, parts, i);
    }

    private static List<Object> walk(Object cur, String[] parts, int i) {
        if (i == parts.length) {
            return Collections.singletonList(cur);
        }
        if (cur instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) cur) {
                all.addAll(walk(r, parts, i));
            }
            return all.isEmpty() ? Collections.singletonList(null) : all;
        }
        if (cur instanceof DynamicObject) {
            return walk(((DynamicObject) cur).get(parts[i]), parts, i + 1);
        }
        return Collections.singletonList(null);
    }

    /** Compares two values the way the store does: ids, 1/0 booleans, numbers by value. */
    public static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** A value as the store compares and sorts it. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return v;
    }
}
