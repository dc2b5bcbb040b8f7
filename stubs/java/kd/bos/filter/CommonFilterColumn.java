/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a list's common filter column.
 */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
