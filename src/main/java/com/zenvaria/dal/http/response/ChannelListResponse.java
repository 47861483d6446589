/*
 * Response whose data is a single ChannelPageInfo object, plus the inherited code and msg, which
 * toString also prints.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.ChannelPageInfo;

public class ChannelListResponse extends BaseHttpResponse {

    private ChannelPageInfo data;

    public ChannelPageInfo getData() {
        return data;
    }

    public void setData(ChannelPageInfo data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ChannelListResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
