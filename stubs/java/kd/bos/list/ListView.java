/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the host's list form of a
 * bill entity. Opening it calls registerListener, then filterContainerInit with the entity's common
 * filter columns; the user selects rows; operations act on the selected bills.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.DataStore;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    public final List<FilterColumn> filterColumns = new ArrayList<>();

    private ListView(ListShowParameter p, AbstractListPlugin... plugins) {
        super(p, p.getBillFormId(), false, plugins);
    }

    public static ListView open(ListShowParameter p, AbstractListPlugin... plugins) {
        ListView view = new ListView(p, plugins);
        view.request();
        for (String field : view.type.getFilterColumns()) {
            view.filterColumns.add(new CommonFilterColumn(field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(view.filterColumns));
        view.fire(pl -> ((AbstractListPlugin) pl).filterContainerInit(args));
        return view;
    }

    /** The user's selection: one row per given bill id (an id twice for two rows of one bill). */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(key, this) : super.createControl(key);
    }

    @Override
    protected List<Object> targets() {
        return new ArrayList<>(List.of(selectedRows.getPrimaryKeyValues()));
    }

    @Override
    protected List<DynamicObject> bills() {
        return targets().stream().map(pk -> DataStore.load(type.getName(), pk)).collect(Collectors.toList());
    }
}
