/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): an amount field's edit control.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class AmountEdit extends FieldEdit {
    public AmountEdit(String key, IFormView view) {
        super(key, view);
    }
}
