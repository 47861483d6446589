package com.zenvaria.support.request.util;

import java.io.IOException;

/**
 * A response whose HTTP status is not 200. serverMsg is the envelope's msg when the body carried one.
 */
public class HttpException extends IOException {

    private final int code;
    private final String serverMsg;

    public HttpException(int code, String serverMsg) {
        super("HttpCode not 200 ,error : " + code);
        this.code = code;
        this.serverMsg = serverMsg;
    }

    public int getCode() {
        return code;
    }

    public String getServerMsg() {
        return serverMsg;
    }
}
