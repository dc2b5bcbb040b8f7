/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a confirm's buttons.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel, YesNoCancel
}
