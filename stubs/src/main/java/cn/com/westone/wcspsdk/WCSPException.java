/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk;

/**
 * 密码服务平台异常
 */
public class WCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    public WCSPException(String message) {
        super(message);
    }

    public WCSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
