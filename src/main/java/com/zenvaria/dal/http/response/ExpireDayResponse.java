/*
 * Response whose data is a primitive long, so a response without data reads as 0 rather than null.
 */
package com.zenvaria.dal.http.response;

public class ExpireDayResponse extends BaseHttpResponse {
    private long data;

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ExpireDayResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
