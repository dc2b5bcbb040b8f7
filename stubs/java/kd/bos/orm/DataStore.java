/*
 * Stand-in for the platform's database (kd.bos, the host that loads the plugins): records of every
 * entity kept in memory by id. Saving assigns ids to a new object and its entry rows and keeps a
 * copy, so unsaved edits of an open form are not seen; references are held as the stored records.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100000L;

    private DataStore() {
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    /** The stored record with that id, by a Long, a numeric String or the object; else null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        long key;
        try {
            key = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return DATA.getOrDefault(entity, Map.of()).get(key);
    }

    /** Every stored record of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        return new ArrayList<>(DATA.getOrDefault(entity, Map.of()).values());
    }

    /** Saves the object: it and its entry rows get ids and seq where they have none. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = obj.copy();
        refresh(copy);
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put((Long) obj.getPkValue(), copy);
        return obj;
    }

    public static synchronized void delete(String entity, Object id) {
        DynamicObject stored = get(entity, id);
        if (stored != null) {
            DATA.get(entity).remove((Long) stored.getPkValue());
        }
    }

    /** A copy of the stored record, its references read anew; null when there is none. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = get(entity, id);
        if (stored == null) {
            return null;
        }
        DynamicObject copy = stored.copy();
        refresh(copy);
        return copy;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", nextId++);
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties().values()) {
            if ("entry".equals(p.getKind()) || "mulbasedata".equals(p.getKind())) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    private static void refresh(DynamicObject obj) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties().values()) {
            Object v = obj.get(p.getName());
            if (p.isBasedata() && v != null) {
                DynamicObject stored = get(p.getRefEntity(), v);
                obj.set(p.getName(), stored != null ? stored : v);
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refresh(row);
                }
            }
        }
    }
}
