/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a log. Info lines are dropped; errors
 * go to standard error.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
    }

    public void error(String message, Throwable error) {
        System.err.println(name + ": " + message + ": " + error);
    }
}
