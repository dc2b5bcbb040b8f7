/*
 * Transfer row states: normal, discard and delete. AmtCalcHelper leaves rows in discard or delete
 * out of the amount already used.
 */
package kd.tmc.fca.common.enums;

/**
 * @Description 划拨明细状态
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("normal", "正常"),
    DISCARD("discard", "作废"),
    DELETE("delete", "删除");

    private final String value;
    private final String name;

    FcaTransDetailStatusEnum(String value, String name) {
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
     * Null or any other text gives false, since equals is called on the constant.
     */
    public static boolean isDiscard(String value) {
        return DISCARD.value.equals(value);
    }

    /** The name of the status with that value, or null. */
    public static String getName(String value) {
        // Checks the three values in declaration order; null matches none.
        for (FcaTransDetailStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
