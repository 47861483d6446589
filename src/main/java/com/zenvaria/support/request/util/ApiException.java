package com.zenvaria.support.request.util;

/**
 * An API call that failed: the server's code and message, or a local failure wrapped with its cause.
 */
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public ApiException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ApiException{code=" + code + ", msg='" + getMessage() + "'}";
    }
}
