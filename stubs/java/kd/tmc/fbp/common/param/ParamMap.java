/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the map a dialog returns.
 */
package kd.tmc.fbp.common.param;

import java.util.HashMap;

public class ParamMap extends HashMap<String, Object> {
}
