/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): what answering a confirm calls back: confirmCallBack with its callback id.
 */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
