/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): an operation's validation result.
 */
package kd.bos.entity.validate;

public class ValidateResult {
    private final boolean success;

    public ValidateResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
