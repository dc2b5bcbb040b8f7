/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): before an F7 lookup opens; may cancel it.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final ListShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
