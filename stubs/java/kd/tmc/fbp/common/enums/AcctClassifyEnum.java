/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the account class of an inner account.
 */
package kd.tmc.fbp.common.enums;

public enum AcctClassifyEnum {
    INNER_ACCOUNT("inner");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
