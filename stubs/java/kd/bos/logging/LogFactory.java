/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the log factory.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
