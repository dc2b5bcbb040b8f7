/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the base of a bill form plugin.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
