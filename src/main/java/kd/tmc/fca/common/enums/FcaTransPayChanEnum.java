/*
 * Three payment channels, bei, online and counter, each pairing the value stored on a bill with
 * its display name.
 */
package kd.tmc.fca.common.enums;

/**
 * @Description 支付渠道
 */
public enum FcaTransPayChanEnum {
    BEI("bei", "银企"),
    ONLINE("online", "网银"),
    COUNTER("counter", "柜台");

    private final String value;
    private final String name;

    FcaTransPayChanEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
