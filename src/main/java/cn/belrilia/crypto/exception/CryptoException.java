/*
 * Unchecked exception that carries an ErrorCode and takes that code's message as its own, so
 * callers and tests can match on the code through its getter.
 */
package cn.belrilia.crypto.exception;

import lombok.Getter;

/**
 * 加解密异常
 * <p>
 * 携带错误码，异常信息为错误码的描述
 * </p>
 *
 */
@Getter
public class CryptoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * 错误码
     */
    private final ErrorCode errorCode;

    public CryptoException(ErrorCode errorCode) {
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    /**
     * Keeps the underlying failure as the cause while the message still comes from the code.
     */
    public CryptoException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }
}
