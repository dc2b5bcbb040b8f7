/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): what closing a shown form calls back: closedCallBack with its action id.
 */
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
