package kd.tmc.fca.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 划拨单内部账户
 */
public class TransBillHelper {
    /**
     * The inner accounts of the sub accounts, taken from the enabled account groups' rows: keyed by
     * "parentOrgId_companyId" (the group's org and the row's use org), then by sub account id.
     */
    public static Map<Object, Map<Object, DynamicObject>> getInnerAccount(Set<Object> bankAccountIds) {
        Map<Object, Map<Object, DynamicObject>> result = new HashMap<>();
        DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup", "company, entrys.bankacct, entrys.e_useorg, entrys.inneracct",
                new QFilter[]{new QFilter("enable", "=", true), new QFilter("entrys.bankacct", "in", bankAccountIds)});
        for (DynamicObject acctGroup : acctGroups) {
            AcctGroupRelInnerAcctHelper.fillInnerAccounts(acctGroup);
            for (DynamicObject entry : acctGroup.getDynamicObjectCollection("entrys")) {
                DynamicObject bankAcct = entry.getDynamicObject("bankacct");
                DynamicObject innerAcct = entry.getDynamicObject("inneracct");
                if (bankAcct != null && innerAcct != null && entry.get("e_useorg") != null && bankAccountIds.contains(bankAcct.getPkValue())) {
                    String key = acctGroup.getLong("company.id") + "_" + entry.getLong("e_useorg.id");
                    result.computeIfAbsent(key, k -> new HashMap<>()).put(bankAcct.getPkValue(), innerAcct);
                }
            }
        }
        return result;
    }
}
