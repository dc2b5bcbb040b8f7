/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a list's bill grid, with the rows the user selected.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public BillList(String key, IListView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public String getBillFormId() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }
}
