/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): an operation invoked on a form.
 */
package kd.bos.form.operate;

import java.util.Map;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type, Map<String, Object> parameter) {
        super(operateKey, type, parameter);
    }
}
