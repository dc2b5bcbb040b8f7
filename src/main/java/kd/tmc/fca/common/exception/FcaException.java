/*
 * A business exception that hands its error code and message arguments to KDBizException, for
 * example a code from TransErrorCode.
 */
package kd.tmc.fca.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @Description 资金划拨业务异常
 */
public class FcaException extends KDBizException {
    public FcaException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
