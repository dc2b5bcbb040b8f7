/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: view helpers: F7 filters, states by bill status, filling entry rows.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class TmcViewInputHelper {
    /** Adds the filter the function returns (none for null) to the field's F7 lookup. */
    public static void addF7Filter(IFormView view, String key, Function<BeforeF7SelectEvent, QFilter> filter) {
        BasedataEdit edit = view.getControl(key);
        edit.addBeforeF7SelectListener(evt -> {
            QFilter f = filter.apply(evt);
            if (f != null) {
                evt.getFormShowParameter().getListFilterParameter().getQFilters().add(f);
            }
        });
    }

    /** Shows the keys only while the status field holds one of the statuses. */
    public static void registerShowingStatus(IFormView view, IDataModel model, String[] keys, String statusField, String[] statuses) {
        view.setVisible(Arrays.asList(statuses).contains(model.getValue(statusField)), keys);
    }

    /** Disables the keys while the status field holds one of the statuses. */
    public static void registerDisableStatus(IFormView view, IDataModel model, String[] keys, String statusField, String[] statuses) {
        view.setEnable(!Arrays.asList(statuses).contains(model.getValue(statusField)), keys);
    }

    public static void registerDisableStatus(IFormView view, String[] keys) {
        view.setEnable(false, keys);
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }

    /** Adds one entry row per map, its values set as an init. */
    public static void batchFillEntity(String entry, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        model.fillEntryRows(entry, rows);
    }
}
