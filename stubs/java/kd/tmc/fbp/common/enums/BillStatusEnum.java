/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the bill statuses.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    PAYING("P"),
    PAYED("D"),
    DISCARD("E");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
