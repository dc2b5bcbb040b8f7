/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: shared constants.
 */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
