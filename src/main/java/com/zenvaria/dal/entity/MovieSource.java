/*
 * Describes one playable source of an on-demand item: owner id, sort, language, selection name,
 * stream URL, type and play time, plus audio track and subtitle info. audioTrack and subtitles go
 * through LenientStringAdapter. Their getters return that text unchanged, without the isMeaningful
 * filtering that MovieInfo applies.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;

public class MovieSource implements Serializable {

    private int demandId;
    private int id;
    private String languageId;
    private String selectionName;
    private int sort;
    private String sourceUrl;
    private int type;
    /**
     * Play time as an int; a value missing from the JSON leaves 0.
     */
    private int playTime;

    @com.google.gson.annotations.JsonAdapter(LenientStringAdapter.class)
    private String audioTrack;

    @com.google.gson.annotations.JsonAdapter(LenientStringAdapter.class)
    private String subtitles;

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

    public String getSubtitles() {
        return subtitles;
    }

    public int getType() {
        return type;
    }

    public int getPlayTime() {
        return playTime;
    }

    public String getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(String audioTrack) {
        this.audioTrack = audioTrack;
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

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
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

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }

    @Override
    public String toString() {
        // The label reads SourceEntity; audioTrack is not printed, and languageId is printed
        // without quotes.
        return "SourceEntity{" +
                "id=" + id +
                ", demandId=" + demandId +
                ", sort=" + sort +
                ", languageId=" + languageId +
                ", playTime=" + playTime +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", type=" + type +
                ", selectionName='" + selectionName + '\'' +
                ", subtitles='" + subtitles + '\'' +
                '}';
    }

    public void setType(int type) {
        this.type = type;
    }
}
