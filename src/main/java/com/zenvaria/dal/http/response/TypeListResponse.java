/*
 * Response carrying a list of MovieType; it also has a setter, so code can fill or replace the
 * list.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.MovieType;

import java.util.List;

public class TypeListResponse extends BaseHttpResponse {

    private List<MovieType> data;

    public List<MovieType> getData() {
        return data;
    }

    public void setData(List<MovieType> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "TypeListResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
