/*
 * Common base for every response type here: a nullable integer code and a message. The helpers use
 * defaults when code is absent. isSuccess treats only code 0 as success, and toResult turns the
 * response into an ApiException.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.util.StringUtils;

import java.io.Serializable;

/**
 * 基础响应
 */
public class BaseHttpResponse implements Serializable {

    protected Integer code;

    protected String msg;

    /**
     * Unboxes code only when it is present, so a response that had no code never throws on
     * unboxing.
     */
    public int getCodeOrDefault(int defaultCode) {
        return code != null ? code : defaultCode;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * A missing code returns the caller's default. Otherwise success means exactly 0; for example,
     * 200 counts as failure.
     */
    public boolean isSuccess(boolean defaultValue) {
        return code != null ? code == 0 : defaultValue;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Mutates msg before building the exception. If ErrorConstants has a non-empty message for the
     * code, that message replaces msg, unless the code is 500 and msg is already non-empty. For
     * example, a code with a mapped message overwrites the server text, while 500 with "timeout"
     * keeps "timeout". A null code leaves msg alone, and the exception then carries 123456.
     */
    public ApiException toResult(){
        if(code != null){
            String errorMessage = ErrorConstants.getMessageByCode(code);
            // a 500 response that carries its own message keeps it
            boolean hasMessage = code == 500 && !StringUtils.isEmpty(msg);
            if (!StringUtils.isEmpty(errorMessage) && !hasMessage) {
                msg = errorMessage;
            }
        }
        return new ApiException(getCodeOrDefault(123456), msg);
    }

    @Override
    public String toString() {
        return "BaseHttpResponse{" +
                ", code=" + code +
                ", message='" + msg + '\'' +
                '}';
    }
}
