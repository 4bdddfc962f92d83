/*
 * Stand-in for the vendor's WCSP SDK (not the vendor's code): see README.md, "stubs/".
 */
package cn.com.westone.wcspsdk;

/**
 * 参数异常
 */
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
