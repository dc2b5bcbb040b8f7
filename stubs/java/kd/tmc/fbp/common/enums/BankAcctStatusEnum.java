/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the bank account statuses the plugins check.
 */
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    CLOSED("closed"),
    FREEZE("freeze");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
