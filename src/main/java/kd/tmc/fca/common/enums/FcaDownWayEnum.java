/*
 * Two down ways, isfpm and issub; AmtCalcHelper takes isfpm to mean the parent account's balance,
 * and any other value the sub account's.
 */
package kd.tmc.fca.common.enums;

/**
 * @Description 下拨方式：ISFPM 按母账户计算，ISSUB 按子账户计算
 */
public enum FcaDownWayEnum {
    ISFPM("isfpm", "母账户"),
    ISSUB("issub", "子账户");

    private final String value;
    private final String name;

    FcaDownWayEnum(String value, String name) {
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
