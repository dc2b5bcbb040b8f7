/*
 * Stand-in for the platform's data load service (kd.bos, the host that loads the plugins): whole
 * objects, one per bill that has a row passing the filters, in the given order, at most top of them.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        Set<DynamicObject> bills = new LinkedHashSet<>();
        for (DynamicObject[] m : QueryServiceHelper.match(entity, new ArrayList<>(), filters, orderBy)) {
            bills.add(m[0]);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(DataStore.load(entity, bill.getPkValue()));
        }
        return result.toArray(new DynamicObject[0]);
    }
}
