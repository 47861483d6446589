/*
 * Carries one page of a film group listing: the MovieInfo entries plus current page, page size,
 * total count and total pages, filled through setters.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 影视单个分组页(分页)
 */
public class MovieListPage implements Serializable {

    private int currPage;
    /**
     * Entries of this page only; the field is null until a list is set.
     */
    private List<MovieInfo> list;
    private int pageSize;
    private int totalCount;
    private int totalPage;


    public int getCurrPage() {
        return currPage;
    }

    public List<MovieInfo> getList() {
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

    public void setList(List<MovieInfo> list) {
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
        // The label reads PageListMovieInfoEntity, and every entry in the list is printed through
        // MovieInfo toString.
        return "PageListMovieInfoEntity{" +
                "totalCount=" + totalCount +
                ", pageSize=" + pageSize +
                ", totalPage=" + totalPage +
                ", currPage=" + currPage +
                ", list=" + list +
                '}';
    }
}
