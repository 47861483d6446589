/*
 * Response whose data is a list of MovieSource entries. Unlike its siblings, toString reads code
 * and msg through the getters, which gives the same output as reading the protected fields.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.MovieSource;

import java.util.List;

public class VideoSourceListResponse extends BaseHttpResponse {

    private List<MovieSource> data;

    public List<MovieSource> getData() {
        return data;
    }

    public void setData(List<MovieSource> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "VideoSourceListResponse{" +
                "data=" + data +
                ", code=" + getCode() +
                ", msg='" + getMsg() + '\'' +
                '}';
    }
}
