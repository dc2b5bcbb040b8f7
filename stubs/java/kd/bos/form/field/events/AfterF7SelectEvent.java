/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): after an F7 value is chosen, with the chosen id.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, Object inputValue) {
        super(source);
        this.inputValue = inputValue;
    }

    public Object getInputValue() {
        return inputValue;
    }
}
