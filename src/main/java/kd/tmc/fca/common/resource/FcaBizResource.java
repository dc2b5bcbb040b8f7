/*
 * Supplies two localized texts: the tip that a bill date may not be later than today, and the
 * confirmation that a change will clear and reload the rows.
 */
package kd.tmc.fca.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 资金划拨业务资源
 */
public class FcaBizResource {
    public String getTipBizdate() {
        return ResManager.loadKDString("单据日期不能晚于当前日期。", "FcaBizResource_0", "tmc-fca-common", new Object[0]);
    }

    public String getTipConfirm() {
        return ResManager.loadKDString("修改后将清空并重新加载明细信息，请确认是否继续？", "FcaBizResource_1", "tmc-fca-common", new Object[0]);
    }
}
