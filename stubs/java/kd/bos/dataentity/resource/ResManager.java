/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the text resources; a text is
 * returned as its default, as the code has it.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
