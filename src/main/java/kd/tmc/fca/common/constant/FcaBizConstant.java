/*
 * Supplies the localized tip, key FcaBizConstant_0, asking for the sub account's bank account
 * first.
 */
package kd.tmc.fca.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 资金划拨业务提示
 */
public class FcaBizConstant {
    public String getChooseAcctFirst() {
        return ResManager.loadKDString("请先选择子账户银行账号。", "FcaBizConstant_0", "tmc-fca-common", new Object[0]);
    }
}
