package kd.tmc.fca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 划拨金额策略
 */
public class AmtValidateHelper {
    /**
     * The account group's setting for the sub account and use org: the group row that binds them,
     * which holds the down way; null without a group or such a row.
     */
    public static DynamicObject getStrategy(DynamicObject acctGroup, DynamicObject subAcct, DynamicObject useOrg) {
        if (acctGroup == null) {
            return null;
        }
        for (DynamicObject entry : acctGroup.getDynamicObjectCollection("entrys")) {
            if (entry.getLong("bankacct.id") == subAcct.getLong("id") && entry.getLong("e_useorg.id") == useOrg.getLong("id")) {
                return entry;
            }
        }
        return null;
    }
}
