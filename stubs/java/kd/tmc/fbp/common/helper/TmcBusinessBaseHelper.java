/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: formatting helpers.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TmcBusinessBaseHelper {
    /** The amount with the given number of decimals; no amount gives zero. */
    public static String formatDecimal(BigDecimal amount, int precision) {
        return (amount == null ? BigDecimal.ZERO : amount).setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
