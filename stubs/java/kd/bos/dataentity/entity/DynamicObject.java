/*
 * Stand-in for the platform's data object (kd.bos, the host that loads the plugins). Values are
 * kept by field name; a basedata value is held as the referenced object and can be set by the
 * object or its id, as a Long or a String (0, "", null or an unknown id clear it). Dotted paths read
 * through references, "<field>_id" reads and writes a reference's id, and a missing value reads as
 * 0, false or null, as the getter's type has it. A query row has no type and keeps its keys as given.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (DynamicProperty p : type.getProperties().values()) {
                values.put(p.getName(), initial(p));
            }
        }
    }

    private static Object initial(DynamicProperty p) {
        switch (p.getKind()) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "entry":
            case "mulbasedata":
                return new DynamicObjectCollection(p.getEntryType());
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id") && type != null) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p != null && p.isBasedata()) {
                DynamicObject ref = (DynamicObject) values.get(p.getName());
                return ref == null ? 0L : ref.getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        // A name that is neither stored nor a basedata "_id" nor a dotted path through a reference
        // reads as null in this stub, so getLong gives 0 and getDynamicObjectCollection an empty
        // collection; the platform's DynamicObject throws for a property its entity type does not
        // define.
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p == null && type != null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isBasedata()) {
                p = ref;
                name = ref.getName();
            }
        }
        values.put(name, p == null ? value : convert(p, value));
    }

    private static Object convert(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "basedata":
                if (v instanceof DynamicObject || v == null) {
                    return v;
                }
                return DataStore.get(p.getRefEntity(), v);
            case "decimal":
                return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
            case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            case "int":
                return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
            case "text":
                return v == null ? null : v.toString();
            default:
                return v;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v;
    }

    /** A copy of this object and its rows; references stay as they are. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}
