/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: loads and counts bills through the platform.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters, orderBy);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters, orderBy, top);
    }

    /** The number of bills that have a row passing the filters. */
    public static int count(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length;
    }
}
