package kd.tmc.fca.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 资金划拨应用参数
 */
public class SysParameterHelp {
    /** The org's FCA parameter as a boolean; a parameter not set is false. */
    public static boolean getFcaParameterBoolean(Long orgId, String key) {
        Object value = SystemParamServiceHelper.getParameter("fca", orgId, key);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
