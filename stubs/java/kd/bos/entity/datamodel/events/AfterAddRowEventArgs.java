/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the afterAddRow event.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {
    private final String entryKey;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(String entryKey, RowDataEntity[] rowDataEntities) {
        this.entryKey = entryKey;
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
