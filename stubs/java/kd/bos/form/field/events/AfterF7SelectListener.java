/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a listener after an F7 value is chosen.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
