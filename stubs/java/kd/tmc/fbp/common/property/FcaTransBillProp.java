/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: the transfer bill's managed toolbar buttons.
 */
package kd.tmc.fbp.common.property;

public class FcaTransBillProp {
    /** Every toolbar button whose visibility follows the bill status. */
    public static final String[] TBMAIN_AUTH_BUTTONS = {"bar_refresh", "bar_save", "bar_del", "bardiscard", "bar_submit",
            "bar_unsubmit", "bar_audit", "bar_unaudit", "barcopy", "barcheck", "tblchecksource", "tblcheckbak", "barpay",
            "barpaybei", "barpayconfirm", "barpaycancel", "barchange", "barchangepaytype", "bardiscarddetail"};
}
