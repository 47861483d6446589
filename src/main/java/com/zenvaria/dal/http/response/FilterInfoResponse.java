/*
 * Response whose data is a list of FilterOptions entries, plus the inherited code and msg, all of
 * which toString prints.
 */
package com.zenvaria.dal.http.response;

import com.zenvaria.dal.entity.FilterOptions;

import java.util.List;

public class FilterInfoResponse extends BaseHttpResponse {

    private List<FilterOptions> data;

    public List<FilterOptions> getData() {
        return data;
    }

    public void setData(List<FilterOptions> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "FilterInfoResponse{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
