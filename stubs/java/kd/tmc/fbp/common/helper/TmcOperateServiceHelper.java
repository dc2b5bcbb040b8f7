/*
 * Replacement for the treasury library (kd.tmc.fbp), written from its callers: runs an operation on stored bills through the platform.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entity, pks, option);
    }
}
