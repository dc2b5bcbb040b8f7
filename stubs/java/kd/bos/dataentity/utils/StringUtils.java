/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): string helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }
}
