/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a form's page cache.
 */
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
