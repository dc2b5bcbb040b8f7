/*
 * Stand-in for the platform's entity type (kd.bos, the host that loads the plugins). An entity's
 * metadata is read from the classpath file metadata/<entity>.entity, one line a item:
 *   <field> <kind> [<referenced entity>] [default=<literal|now|loginorg>]
 *   <entry> entry            (the indented lines after it are its row fields)
 *   op <key> <type> [<name>=<value> ...]
 *   item <key> [<operation key>|confirm]       (a bill form's toolbar item)
 *   listitem <key> [<operation key>|confirm]   (a list form's toolbar item)
 *   filter <field> ...       (the list's common filter columns)
 * Every entity, entry and multi-basedata row has a long "id"; entry rows have a 1-based "seq" and
 * multi-basedata rows a basedata "fbasedataid".
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, String[]> operations = new HashMap<>();
    private final Map<String, String> items = new HashMap<>();
    private final Map<String, String> listItems = new HashMap<>();
    private final List<String> filterColumns = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty(new DynamicProperty("id", "long", null, null, null));
    }

    public static synchronized DynamicObjectType of(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            type = read(entity);
            TYPES.put(entity, type);
        }
        return type;
    }

    private static DynamicObjectType read(String entity) {
        InputStream in = DynamicObjectType.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".entity");
        if (in == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectType entry = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                boolean indented = Character.isWhitespace(line.charAt(0));
                String[] t = line.trim().split("\\s+");
                if (!indented) {
                    entry = null;
                }
                if (!indented && "op".equals(t[0])) {
                    type.operations.put(t[1], t);
                } else if (!indented && ("item".equals(t[0]) || "listitem".equals(t[0]))) {
                    ("item".equals(t[0]) ? type.items : type.listItems).put(t[1], t.length > 2 ? t[2] : "");
                } else if (!indented && "filter".equals(t[0])) {
                    for (int i = 1; i < t.length; i++) {
                        type.filterColumns.add(t[i]);
                    }
                } else {
                    DynamicObjectType owner = indented && entry != null ? entry : type;
                    DynamicObjectType rowType = null;
                    if ("entry".equals(t[1]) || "mulbasedata".equals(t[1])) {
                        rowType = new DynamicObjectType(t[0]);
                        if ("entry".equals(t[1])) {
                            rowType.addProperty(new DynamicProperty("seq", "int", null, null, null));
                            entry = rowType;
                        } else {
                            rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", t[2], null, null));
                        }
                    }
                    String ref = null;
                    String def = null;
                    for (int i = 2; i < t.length; i++) {
                        if (t[i].startsWith("default=")) {
                            def = t[i].substring("default=".length());
                        } else {
                            ref = t[i];
                        }
                    }
                    owner.addProperty(new DynamicProperty(t[0], t[1], ref, def, rowType));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return type;
    }

    private void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    /** The property of this entity or of one of its entries. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (DynamicProperty e : properties.values()) {
            if ("entry".equals(e.getKind()) && e.getEntryType().getProperty(name) != null) {
                return e.getEntryType().getProperty(name);
            }
        }
        return null;
    }

    /** The entry whose rows hold the field, or null for a header field. */
    public String entryOf(String field) {
        if (properties.containsKey(field)) {
            return null;
        }
        for (DynamicProperty e : properties.values()) {
            if ("entry".equals(e.getKind()) && e.getEntryType().getProperty(field) != null) {
                return e.getName();
            }
        }
        return null;
    }

    /** The operation's metadata line: op, key, type, parameters; null when the entity has none. */
    public String[] getOperation(String key) {
        return operations.get(key);
    }

    /** The operation key bound to a toolbar item ("" for none, "confirm" to ask first), or null. */
    public String getItem(String key, boolean list) {
        return (list ? listItems : items).get(key);
    }

    public List<String> getFilterColumns() {
        return filterColumns;
    }
}
