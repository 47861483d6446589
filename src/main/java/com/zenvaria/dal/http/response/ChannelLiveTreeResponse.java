/*
 * Response whose data is a list of ColumnEntity items, plus the inherited code and msg, which
 * toString also prints alongside the list.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.ColumnEntity;

import java.util.List;

public class ChannelLiveTreeResponse extends BaseHttpResponse {

    private List<ColumnEntity> data;

    public List<ColumnEntity> getData() {
        return data;
    }

    public void setData(List<ColumnEntity> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ChannelLiveTreeResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
