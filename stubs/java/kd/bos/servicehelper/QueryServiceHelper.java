/*
 * Stand-in for the platform's query service (kd.bos, the host that loads the plugins): flat rows
 * read from the in-memory store, keyed by the selected path text or its alias, basedata values as
 * ids. When a selected field or a filter names an entry field, one row per bill and matching entry
 * row; else one row per bill.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * query, exists and the load service all go through match, which walks every stored bill and pairs
 * it with each row of the entry that entryOf picks, or with null when there is no entry or the
 * entry has no rows. It keeps the pairs that every non-null filter passes and sorts them by the
 * orderBy keys. query then reads each selected path on its pair and sets the first value found
 * under the key.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] t = field.trim().split("\\s+");
            paths.add(t[0]);
            keys.add(t.length > 1 ? t[t.length - 1] : t[0]);
        }
        List<DynamicObject[]> matches = match(entity, paths, filters, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String entry = entryOf(entity, paths, filters);
        for (DynamicObject[] m : matches) {
            DynamicObject row = new DynamicObject(null);
            for (int i = 0; i < paths.size(); i++) {
                Object v = QFilter.resolve(m[0], entry, m[1], paths.get(i)).get(0);
                row.set(keys.get(i), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !match(entity, new ArrayList<>(), filters, null).isEmpty();
    }

    /** The entry that the selected paths or the filters go into, or null. */
    static String entryOf(String entity, List<String> paths, QFilter[] filters) {
        DynamicObjectType type = DynamicObjectType.of(entity);
        List<String> all = new ArrayList<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                all.addAll(f.paths());
            }
        }
        for (String p : all) {
            String head = p.trim().split("\\.")[0];
            if (type.getProperty(head) != null && "entry".equals(type.getProperty(head).getKind())) {
                return head;
            }
        }
        return null;
    }

    /** Pairs of bill and entry row (null without an entry) that pass every filter, ordered. */
    static List<DynamicObject[]> match(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        String entry = entryOf(entity, paths, filters);
        List<QFilter> fs = filters == null ? new ArrayList<>() : Arrays.asList(filters);
        List<DynamicObject[]> result = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            List<DynamicObject> rows = entry == null ? new ArrayList<>() : bill.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                rows = new ArrayList<>();
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                if (fs.stream().allMatch(f -> f == null || f.matches(bill, entry, row))) {
                    result.add(new DynamicObject[]{bill, row});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] t = part.trim().split("\\s+");
                Comparator<DynamicObject[]> c = Comparator.comparing(m -> sortKey(QFilter.resolve(m[0], entry, m[1], t[0]).get(0)),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (t.length > 1 && "desc".equalsIgnoreCase(t[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object v) {
        Object n = QFilter.norm(v);
        return n instanceof Comparable ? (Comparable) n : n == null ? null : n.toString();
    }
}
