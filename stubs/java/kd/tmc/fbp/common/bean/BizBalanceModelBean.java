/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: a running balance.
 */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

public class BizBalanceModelBean {
    private BigDecimal amount = BigDecimal.ZERO;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
