/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the host's bill form. It
 * opens a bill with its plugins (new: defaults, then afterCreateNewData; existing: loaded; copy:
 * afterCopyData; then registerListener and afterBindData), delivers the user's acts (toolbar clicks,
 * operations, confirm answers, closing shown forms, F7 lookups, typed values, import), each after
 * registerListener anew as a request of its own, and keeps what
 * the view shows (tips, errors, enabled, visible and must-input states, updateView calls, shown forms,
 * invoked operations, pending confirms, the page cache) for the example and the tests to read.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    protected final FormShowParameter showParameter;
    protected final DynamicObjectType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<ListShowParameter, Object[]> lookups = new HashMap<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    /** Enabled states by key, or by "key#row" for a row's field. */
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final List<String> updates = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Each invoked operation: its key and its option. */
    public final List<Object[]> operations = new ArrayList<>();
    /** Each confirm not yet answered: message, detail, listener. */
    public final List<Object[]> confirms = new ArrayList<>();

    protected FormView(FormShowParameter showParameter, String entity, boolean withModel, AbstractFormPlugin... plugins) {
        this.showParameter = showParameter;
        if (showParameter.getAppId() == null) {
            showParameter.setAppId("fca");
        }
        this.type = DynamicObjectType.of(entity);
        this.model = withModel ? new AbstractFormDataModel(type, e -> fire(p -> p.propertyChanged(e))) {
        } : null;
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
            this.plugins.add(plugin);
        }
    }

    /** Opens the bill with the show parameter's pk, or a new bill when it has none. */
    public static FormView open(BillShowParameter p, AbstractFormPlugin... plugins) {
        FormView view = new FormView(p, p.getFormId(), true, plugins);
        if (p.getPkId() == null) {
            DynamicObject bill = new DynamicObject(view.type);
            AbstractFormDataModel.applyDefaults(bill);
            view.model.setDataEntity(bill);
            view.fire(pl -> pl.afterCreateNewData(new EventObject(view)));
            view.model.setDataChanged(false);
        } else {
            view.model.setDataEntity(DataStore.load(p.getFormId(), p.getPkId()));
        }
        return view.bind();
    }

    /** Opens a new bill copied from the bill with the show parameter's pk. */
    public static FormView copy(BillShowParameter p, AbstractFormPlugin... plugins) {
        DynamicObject bill = DataStore.load(p.getFormId(), p.getPkId());
        p.setPkId(null);
        FormView view = new FormView(p, p.getFormId(), true, plugins);
        clearIds(bill);
        DynamicProperty status = view.type.getProperty("billstatus");
        if (status != null) {
            bill.set("billstatus", status.getDefaultValue());
        }
        view.model.setDataEntity(bill);
        view.fire(pl -> pl.afterCopyData(new EventObject(view)));
        return view.bind();
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(FormView::clearIds);
            }
        }
    }

    protected FormView bind() {
        request();
        fire(p -> p.afterBindData(new EventObject(this)));
        return this;
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    protected String firstEntry() {
        return type.getProperties().values().stream().filter(p -> "entry".equals(p.getKind())).map(DynamicProperty::getName).findFirst().orElse(null);
    }

    // ---- what the user does ----

    /** Each user act is a request of its own: the last request's F7 listeners go, registerListener runs again. */
    protected void request() {
        for (Control control : controls.values()) {
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).getBeforeF7SelectListeners().clear();
                ((BasedataEdit) control).getAfterF7SelectListeners().clear();
            }
        }
        fire(p -> p.registerListener(new EventObject(this)));
    }

    /** Clicks a toolbar item: beforeItemClick, itemClick, then the item's bound operation. */
    public boolean click(String itemKey) {
        request();
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        fire(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
        String bound = type.getItem(itemKey, model == null);
        if ("confirm".equals(bound)) {
            showConfirm(itemKey + "?", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, null));
        } else if (bound != null && !bound.isEmpty()) {
            invokeOperation(bound);
        }
        return true;
    }

    /** Answers the latest confirm: confirmCallBack with its callback id. */
    public void answer(MessageBoxResult result) {
        request();
        Object[] confirm = confirms.remove(confirms.size() - 1);
        String id = ((ConfirmCallBackListener) confirm[2]).getCallBackId();
        fire(p -> p.confirmCallBack(new MessageBoxClosedEvent(id, result)));
    }

    /** Closes a shown form with its return data: closedCallBack where it carries a CloseCallBack. */
    public void close(FormShowParameter shown, Object returnData) {
        request();
        closed(shown, returnData);
    }

    private void closed(FormShowParameter shown, Object returnData) {
        if (shown.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(shown.getCloseCallBack().getActionId(), returnData);
            fire(p -> p.closedCallBack(event));
        }
    }

    /** Opens the F7 lookup of a basedata field through its before-F7 listeners; null when cancelled. */
    public ListShowParameter openF7(String field, int row) {
        request();
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(type.findProperty(field).getRefEntity());
        focus(field, row);
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, lookup, row);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        lookups.put(lookup, new Object[]{field, row});
        return lookup;
    }

    /** The ids of the records the lookup offers: those that pass its filters and its "range". */
    public List<Object> candidates(ListShowParameter lookup) {
        List<QFilter> filters = new ArrayList<>(lookup.getListFilterParameter().getQFilters());
        filters.add(lookup.getListFilterParameter().getFilter());
        if (lookup.getCustomParam("range") != null) {
            filters.add(new QFilter("id", "in", lookup.getCustomParam("range")));
        }
        return QueryServiceHelper.query(lookup.getBillFormId(), "id", filters.toArray(new QFilter[0]))
                .stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    /**
     * Picks candidates in the lookup: closedCallBack where it has a CloseCallBack, else the value is
     * set; several ids in a multi-select lookup of a row field fill that row and one new row each.
     */
    public void pickF7(ListShowParameter lookup, Object... ids) {
        request();
        List<Object> candidates = candidates(lookup);
        for (Object id : ids) {
            if (!candidates.contains(id)) {
                throw new IllegalArgumentException(id + " is not offered by the lookup");
            }
        }
        if (lookup.getCloseCallBack() != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : ids) {
                rows.add(new ListSelectedRow(id));
            }
            closed(lookup, rows);
        } else {
            Object[] at = lookups.get(lookup);
            String field = (String) at[0];
            String entry = type.entryOf(field);
            setPicked(field, (Integer) at[1], ids[0]);
            if (lookup.isMultiSelect() && entry != null) {
                for (int i = 1; i < ids.length; i++) {
                    setPicked(field, addRow(entry), ids[i]);
                }
            }
        }
    }

    /** Types an id into a basedata field (a row field's row turns current): the value is set, then the after-F7 listeners run. */
    public void typeF7(String field, int row, Object id) {
        request();
        focus(field, row);
        setPicked(field, row, id);
    }

    /** A row field's row turns current, as the user's click on its cell makes it. */
    private void focus(String field, int row) {
        String entry = type.entryOf(field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    private void setPicked(String field, int row, Object id) {
        model.setValue(field, id, row);
        BasedataEdit edit = getControl(field);
        AfterF7SelectEvent event = new AfterF7SelectEvent(edit, id);
        for (AfterF7SelectListener listener : edit.getAfterF7SelectListeners()) {
            listener.afterF7Select(event);
        }
    }

    /** Imports rows into the new bill's entry (as an init), then afterImportData. */
    public void importData(List<Map<String, Object>> rows) {
        request();
        model.fillEntryRows(firstEntry(), rows);
        fire(p -> p.afterImportData(new ImportDataEventArgs()));
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        operations.add(new Object[]{key, option});
        String[] meta = type.getOperation(key);
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 3; meta != null && i < meta.length; i++) {
            params.put(meta[i].split("=")[0], meta[i].split("=")[1]);
        }
        FormOperate operate = new FormOperate(key, meta == null ? key : meta[2], params);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false, new ArrayList<>());
        }
        OperationResult result = execute(operate, option);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
        return result;
    }

    /** The ids the operation acts on. */
    protected List<Object> targets() {
        List<Object> ids = new ArrayList<>();
        ids.add(model.getDataEntity().getPkValue());
        return ids;
    }

    /** The standard operations the host does itself; every other one goes to the server side. */
    protected OperationResult execute(FormOperate operate, OperateOption option) {
        String opType = operate.getType();
        String entry = (String) operate.getParameter().getOrDefault("entry", firstEntry());
        switch (opType) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                String status = "submit".equals(opType) || "unaudit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "A";
                for (DynamicObject bill : bills()) {
                    if (!"save".equals(opType)) {
                        bill.set("billstatus", status);
                    }
                    DataStore.save(bill);
                }
                if (model != null) {
                    model.setDataChanged(false);
                }
                break;
            case "refresh":
                if (model != null && model.getDataEntity().getLong("id") != 0L) {
                    model.setDataEntity(DataStore.load(type.getName(), model.getDataEntity().getPkValue()));
                    model.setDataChanged(false);
                    fire(p -> p.afterBindData(new EventObject(this)));
                }
                break;
            case "newentry":
                addRow(entry);
                break;
            case "deleteentry":
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows();
                model.deleteEntryRows(entry, rows);
                grid.selectRows();
                fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(entry, rows)));
                break;
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(type.getName());
                bill.setStatus(OperationStatus.ADDNEW);
                showForm(bill);
                break;
            default:
                return OperationServiceHelper.executeOperate(operate.getOperateKey(), type.getName(), targets().toArray(), option);
        }
        return new OperationResult(true, targets());
    }

    /** Adds a row to the entry as its current row, then afterAddRow; returns its index. */
    private int addRow(String entry) {
        int row = model.createNewEntryRow(entry);
        model.setEntryCurrentRowIndex(entry, row);
        RowDataEntity added = new RowDataEntity(row, model.getEntryEntity(entry).get(row));
        fire(p -> p.afterAddRow(new AfterAddRowEventArgs(entry, new RowDataEntity[]{added})));
        return row;
    }

    /** The bills a status operation changes: the open bill. */
    protected List<DynamicObject> bills() {
        List<DynamicObject> bills = new ArrayList<>();
        bills.add(model.getDataEntity());
        return bills;
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        DynamicProperty p = type.findProperty(key);
        if (p == null) {
            return new Control(key, this);
        }
        switch (p.getKind()) {
            case "entry":
                return new EntryGrid(key, this);
            case "basedata":
            case "mulbasedata":
                return new BasedataEdit(key, this);
            case "decimal":
                return new AmountEdit(key, this);
            default:
                return new FieldEdit(key, this);
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Object[]{message, detail, listener});
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateView() {
        updates.add("");
    }

    @Override
    public void updateView(String key) {
        updates.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updates.add(key + "#" + row);
    }
}
