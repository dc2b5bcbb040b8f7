/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the app parameters per org, kept as
 * plain records that the host fills. A parameter not set reads as null.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMS = new HashMap<>();

    public static void setParameter(String appId, long orgId, String name, Object value) {
        PARAMS.put(appId + "/" + orgId + "/" + name, value);
    }

    public static Object getParameter(String appId, long orgId, String name) {
        return PARAMS.get(appId + "/" + orgId + "/" + name);
    }

    public static void clear() {
        PARAMS.clear();
    }
}
