/*
 * Response whose data is a list of LiveSource entries, plus the inherited code and msg, all of
 * which toString prints.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.LiveSource;

import java.util.List;

public class LiveSourceListResponse extends BaseHttpResponse {

    private List<LiveSource> data;

    public List<LiveSource> getData() {
        return data;
    }

    public void setData(List<LiveSource> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "LiveSourceListResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
