/*
 * Holds one selection entry of an on-demand item: ids, sort order, language, stream URL, type and
 * selection name, plus a display title.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;

public class DemandSelection implements Serializable  {

    private int id;
    private int demandId;
    private int sort;
    /**
     * Language id kept as a string, not a number like the other ids.
     */
    private String languageId;
    private String sourceUrl;
    private int type;
    private String selectionName;
    /**
     * The only constructor takes this title, so code cannot create an instance without passing
     * one; the other fields stay at 0 or null until their setters run.
     */
    String title;


    public DemandSelection(String title) {
        this.title = title;
    }

    public int getDemandId() {
        return demandId;
    }

    public int getId() {
        return id;
    }

    public String getLanguageId() {
        return languageId;
    }

    public String getSelectionName() {
        return selectionName;
    }

    public int getSort() {
        return sort;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setDemandId(int demandId) {
        this.demandId = demandId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public void setSelectionName(String selectionName) {
        this.selectionName = selectionName;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
