/*
 * Carries one page of channels from a paged listing: the ChannelInfo list plus the page number,
 * page size, total item count and total page count, all plain values filled through setters.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;
import java.util.List;

public class ChannelPageInfo implements Serializable {

    private int currPage;
    /**
     * Items of this page only; the field stays null until a list is set, so check it before
     * iterating.
     */
    private List<ChannelInfo> list;
    private int pageSize;
    private int totalCount;
    private int totalPage;

    public int getCurrPage() {
        return currPage;
    }

    public List<ChannelInfo> getList() {
        return list;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
    }

    public void setList(List<ChannelInfo> list) {
        this.list = list;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    @Override
    public String toString() {
        // Prints the whole list through each ChannelInfo toString, so a large page yields a long
        // line.
        return "ChannelPageInfoEntity{" +
                "totalCount=" + totalCount +
                ", pageSize=" + pageSize +
                ", totalPage=" + totalPage +
                ", currPage=" + currPage +
                ", list=" + list +
                '}';
    }
}
