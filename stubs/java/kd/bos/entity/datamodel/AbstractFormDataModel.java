/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the data model of an open bill. setValue fires
 * propertyChanged (the field, one ChangeData with its row and the new value) only when the value
 * changes and not between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean changed;

    protected AbstractFormDataModel(DynamicObjectType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
    }

    /** Fills the metadata defaults of an object: a literal, now, or the login org. */
    public static void applyDefaults(DynamicObject obj) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties().values()) {
            String def = p.getDefaultValue();
            if (def != null) {
                obj.set(p.getName(), "now".equals(def) ? new Date() : "loginorg".equals(def) ? (Object) RequestContext.get().getOrgId() : def);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        String entry = type.entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = type.entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = type.entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (QFilter.same(old, now) || initDepth > 0) {
            return;
        }
        changed = true;
        DynamicProperty property = type.findProperty(key);
        if (property != null) {
            listener.accept(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, target, old, now)}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return dataEntity.getDynamicObjectCollection(key);
    }

    @Override
    public int getEntryCurrentRowIndex(String key) {
        return currentRows.getOrDefault(key, 0);
    }

    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    /** Adds a row with its defaults and returns its index. */
    public int createNewEntryRow(String key) {
        // The platform's model also raises afterAddRow to the form's plugins when it adds an entry
        // row; this stub calls no listener here, only setValue does.
        DynamicObject row = getEntryEntity(key).addNew();
        applyDefaults(row);
        changed = true;
        return getEntryEntity(key).size() - 1;
    }

    /** Adds one row per map, its values set as an init. */
    public void fillEntryRows(String key, List<Map<String, Object>> rows) {
        beginInit();
        for (Map<String, Object> values : rows) {
            int row = createNewEntryRow(key);
            values.forEach((k, v) -> setValue(k, v, row));
        }
        endInit();
    }

    @Override
    public void deleteEntryData(String key) {
        getEntryEntity(key).clear();
        changed = true;
    }

    /** Deletes the rows at the given indexes and renumbers seq. */
    public void deleteEntryRows(String key, int[] rows) {
        DynamicObjectCollection entries = getEntryEntity(key);
        // The platform's model raises afterDeleteRow to the form's plugins after removing rows;
        // this stub only removes them and renumbers seq, with no event.
        java.util.Arrays.stream(rows).boxed().sorted(java.util.Comparator.reverseOrder()).forEach(i -> entries.remove((int) i));
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set("seq", i + 1);
        }
        changed = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
