/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the server side of the operations
 * that belong to other modules. It records each operation's key, entity, bill ids and option
 * variables and answers success with the bill ids as success keys.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    private static final List<Object[]> EXECUTED = new ArrayList<>();

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        EXECUTED.add(new Object[]{operationKey, entity, pks, option});
        return new OperationResult(true, Arrays.asList(pks));
    }

    /** Each executed operation: key, entity, ids, option. */
    public static List<Object[]> getExecuted() {
        return EXECUTED;
    }
}
