/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the business exception, raised with
 * an error code; its message is the code's message with the arguments filled in.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }
}
