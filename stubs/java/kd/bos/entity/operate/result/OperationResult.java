/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): an operation's result.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult {
    private final boolean success;
    private final List<Object> successPkIds;
    private final ValidateResult validateResult;

    public OperationResult(boolean success, List<Object> successPkIds) {
        this.success = success;
        this.successPkIds = new ArrayList<>(successPkIds);
        this.validateResult = new ValidateResult(success);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
