/*
 * Describes one stream source for a live item: its id, the owning live id, sort, type and stream
 * URL.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;

public class LiveSource implements Serializable {

    private int id;
    private int liveId;
    /**
     * Unlike the other sort fields in these entities, this one is a string; compared as strings,
     * "10" comes before "9".
     */
    private String sort;
    private int type;
    private String sourceUrl;

    public int getId() {
        return id;
    }

    public int getLiveId() {
        return liveId;
    }

    public String getSort() {
        return sort;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public int getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLiveId(int liveId) {
        this.liveId = liveId;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The log label reads LiveSourceEntity, and all five fields are printed.
        return "LiveSourceEntity{" +
                "id=" + id +
                ", liveId=" + liveId +
                ", sort='" + sort + '\'' +
                ", type=" + type +
                ", sourceUrl='" + sourceUrl + '\'' +
                '}';
    }
}
