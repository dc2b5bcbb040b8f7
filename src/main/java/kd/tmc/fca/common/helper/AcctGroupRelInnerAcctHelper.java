/*
 * Replaces each group row's inner account reference with the full record read by key, so callers
 * see its currencies. The other method gives a filter for accounts that are not virtual.
 */
package kd.tmc.fca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 母子账户组关联内部账户
 */
public class AcctGroupRelInnerAcctHelper {
    /** Reads each group row's inner account whole, with its currencies. */
    public static void fillInnerAccounts(DynamicObject acctGroup) {
        for (DynamicObject entry : acctGroup.getDynamicObjectCollection("entrys")) {
            DynamicObject innerAcct = entry.getDynamicObject("inneracct");
            if (innerAcct != null) {
                // One load runs per row that has an inner account; rows without one are left as
                // they are.
                DynamicObject[] loaded = BusinessDataServiceHelper.load("bd_accountbanks", "id, currency",
                        new QFilter[]{new QFilter("id", "=", innerAcct.getPkValue())});
                // Any count but one sets the row's inner account to null, so callers must check it
                // again.
                entry.set("inneracct", loaded.length == 1 ? loaded[0] : null);
            }
        }
    }

    /** Accounts that are not virtual. */
    public static QFilter virtualAcctQfNew() {
        return new QFilter("isvirtual", "=", false);
    }
}
