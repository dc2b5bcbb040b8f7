/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the afterDeleteRow event.
 */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }
}
