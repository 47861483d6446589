/*
 * Bundles the filter choices for a film channel page: the channel itself, area and type options as
 * MovieType entries, and year options as plain strings.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 影视频道页 筛选选项
 */
public class FilterOptions implements Serializable {
    private List<MovieType> areaList;
    private MovieType channel;
    private List<MovieType> typeList;
    /**
     * Years are strings, so any ordering or numeric range has to be worked out by the caller.
     */
    private List<String> yearList;

    public List<MovieType> getAreaList() {
        return areaList;
    }

    public MovieType getChannel() {
        return channel;
    }

    public List<MovieType> getTypeList() {
        return typeList;
    }

    public List<String> getYearList() {
        return yearList;
    }

    public void setAreaList(List<MovieType> areaList) {
        this.areaList = areaList;
    }

    public void setChannel(MovieType channel) {
        this.channel = channel;
    }

    public void setTypeList(List<MovieType> typeList) {
        this.typeList = typeList;
    }

    public void setYearList(List<String> yearList) {
        this.yearList = yearList;
    }
}
