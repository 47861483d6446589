/*
 * Response whose data is a list of PreviewEntity items, plus the inherited code and msg, all of
 * which toString prints.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.PreviewEntity;

import java.util.List;

public class LivePreviewResponse extends BaseHttpResponse {

    private List<PreviewEntity> data;

    public List<PreviewEntity> getData() {
        return data;
    }

    public void setData(List<PreviewEntity> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "LivePreviewResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
