/*
 * Response whose data is a single String value, plus the inherited code and msg, all of which
 * toString prints.
 */
package com.zenvaria.dal.http.response;

public class CheckResponse extends BaseHttpResponse {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "CheckResponse{" +
                "data='" + data + '\'' +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
