/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): an operation with its key, type and parameters from the metadata.
 */
package kd.bos.form.operate;

import java.util.Map;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final Map<String, Object> parameter;

    protected AbstractOperate(String operateKey, String type, Map<String, Object> parameter) {
        this.operateKey = operateKey;
        this.type = type;
        this.parameter = parameter;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
