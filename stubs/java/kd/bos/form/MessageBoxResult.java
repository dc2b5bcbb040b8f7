/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a confirm's answer.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
