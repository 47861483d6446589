/*
 * Response whose data is a list of MovieInfo, printed by toString together with the inherited code
 * and msg.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.MovieInfo;

import java.util.List;

public class RecommendResponse extends BaseHttpResponse {

    private List<MovieInfo> data;

    public List<MovieInfo> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RecommendResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
