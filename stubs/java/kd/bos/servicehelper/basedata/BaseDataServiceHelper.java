/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the base data scope: the records of
 * a base data entity that an org owns, by its company field.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
