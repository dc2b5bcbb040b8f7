package kd.tmc.fca.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 应用参数
 */
public class SystemParameterHelper {
    /** The org's parameter of the app as text; a parameter not set is empty. */
    public static String getAppStringParameter(String appId, Long orgId, String key) {
        Object value = SystemParamServiceHelper.getParameter(appId, orgId, key);
        return value == null ? "" : value.toString();
    }
}
