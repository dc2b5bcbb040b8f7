/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the running balance of an account in a
 * currency. The balances are host state that the host fills; no balance is zero. The balance type
 * names where a balance is read from; this replacement keeps one balance per account and currency.
 */
package kd.tmc.fbp.service.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fbp.common.bean.BizBalanceModelBean;

public class BalanceModelService {
    private static final Map<String, BigDecimal> BALANCES = new HashMap<>();

    public static void setBalance(long acctId, long currencyId, BigDecimal amount) {
        BALANCES.put(acctId + "_" + currencyId, amount);
    }

    public BizBalanceModelBean getRunningBalance(String balanceType, Long acctId, Long currencyId) {
        BizBalanceModelBean bean = new BizBalanceModelBean();
        bean.setAmount(BALANCES.getOrDefault(acctId + "_" + currencyId, BigDecimal.ZERO));
        return bean;
    }
}
