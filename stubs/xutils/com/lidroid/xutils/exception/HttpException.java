// Stand-in for xUtils 2's HttpException: an HTTP failure carrying the status code (0 when there is none).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private int exceptionCode;

    public HttpException() {}

    public HttpException(int exceptionCode, String msg) {
        super(msg);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public int getExceptionCode() { return exceptionCode; }
}
