/*
 * Pairs a title with a list of MovieType options. The constructor stores the given list itself, so
 * later changes to that list show through getList.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;
import java.util.List;

public class GroupEntity implements Serializable {
    List<MovieType> list;
    String title;

    public GroupEntity(List<MovieType> list, String title) {
        this.list = list;
        this.title = title;
    }

    public List<MovieType> getList() {
        return list;
    }

    public String getTitle() {
        return title;
    }

    public void setList(List<MovieType> list) {
        this.list = list;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
