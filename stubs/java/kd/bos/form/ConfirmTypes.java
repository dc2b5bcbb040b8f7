/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the kind of a confirm.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
