/*
 * Wraps a single title string, set by the constructor and changed through setTitle.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;

public class TitleEntity implements Serializable {

    String title;

    public TitleEntity(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
