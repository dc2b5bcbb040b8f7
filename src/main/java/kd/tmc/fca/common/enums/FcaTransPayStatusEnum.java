/*
 * Pay states of a transfer row: init, payfail and paysuccess. AmtCalcHelper counts rows in any
 * state but paysuccess as still using balance.
 */
package kd.tmc.fca.common.enums;

/**
 * @Description 划拨付款状态
 */
public enum FcaTransPayStatusEnum {
    INIT("init", "准备提交"),
    PAYFAIL("payfail", "交易失败"),
    PAYSUCCESS("paysuccess", "交易成功");

    private final String value;
    private final String name;

    FcaTransPayStatusEnum(String value, String name) {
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
