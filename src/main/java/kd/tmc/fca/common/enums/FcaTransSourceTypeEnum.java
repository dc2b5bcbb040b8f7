/*
 * Where a transfer bill came from, as a stored value and a display name. Two static checks test a
 * value against the passive payment type and the active receipt type.
 */
package kd.tmc.fca.common.enums;

/**
 * @Description 划拨单来源类型
 */
public enum FcaTransSourceTypeEnum {
    MANUAL("manual", "手工"),
    AUTOTRAN("autotran", "自动划拨"),
    GENERATE("generate", "生成"),
    ROUNDINGAMOUNT("roundingamount", "尾差"),
    PAYPASSIVE("paypassive", "被动付款"),
    RECINITIATIVE("recinitiative", "主动收款");

    private final String value;
    private final String name;

    FcaTransSourceTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Both checks give false for null, since equals is called on the constant.
     */
    public static boolean isPaypassive(String value) {
        return PAYPASSIVE.value.equals(value);
    }

    public static boolean isRecinitiative(String value) {
        return RECINITIATIVE.value.equals(value);
    }
}
