/*
 * Stand-in for the platform's collection of data objects (kd.bos, the host that loads the
 * plugins): the rows of an entry or a multi-basedata field, or the rows of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Adds a row of this collection's type and gives it its 1-based seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        if (rowType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
