/*
 * Builds the error codes for a user who lacks the dispatch center's right to handle up or down
 * applications, each with a localized message.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * @Description 资金划拨错误码
 */
public class TransErrorCode {
    /**
     * Each call makes a new ErrorCode whose code equals the method name.
     */
    public ErrorCode MUSTUNTRANSUPQX() {
        return new ErrorCode("MUSTUNTRANSUPQX", ResManager.loadKDString("您没有调度中心处理上划申请的权限。", "TransErrorCode_0", "tmc-fca-common", new Object[0]));
    }

    public ErrorCode MUSTUNTRANSDOWNQX() {
        return new ErrorCode("MUSTUNTRANSDOWNQX", ResManager.loadKDString("您没有调度中心处理请款申请的权限。", "TransErrorCode_1", "tmc-fca-common", new Object[0]));
    }
}
