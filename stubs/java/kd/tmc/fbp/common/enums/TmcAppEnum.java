/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the treasury apps whose parameters are read.
 */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    FCS("fcs");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return value;
    }
}
