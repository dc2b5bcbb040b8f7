/*
 * Stand-in for the platform's entity property (kd.bos, the host that loads the plugins): a field of
 * an entity read from its metadata file, with its kind, referenced entity and default.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final String defaultValue;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String kind, String refEntity, String defaultValue, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    /** text, int, long, decimal, boolean, date, basedata, mulbasedata or entry. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** The row type of an entry or of a multi-basedata field. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }
}
