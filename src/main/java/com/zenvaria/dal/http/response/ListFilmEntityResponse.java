/*
 * Response whose data is a single MovieListPage object, plus the inherited code and msg, all of
 * which toString prints.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.MovieListPage;

public class ListFilmEntityResponse extends BaseHttpResponse {

    private MovieListPage data;

    public MovieListPage getData() {
        return data;
    }

    public void setData(MovieListPage data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ListFilmEntityResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
