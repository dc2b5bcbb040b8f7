/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a listener before an F7 lookup opens.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
