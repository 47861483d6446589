/*
 * Holds one program preview entry of a live channel: ids, program name, air time and creation time
 * as strings, an untyped update time and a today flag.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;

public class PreviewEntity implements Serializable {

private int id;
private int liveId;
private String programName;
/**
 * Air time is kept as the raw string; any parsing or comparison is up to the caller.
 */
private String liveTime;
private String createTime;
/**
 * Declared as Object, so any JSON shape can land here; callers must check its runtime type before
 * use.
 */
private Object updateTime;
/**
 * Not printed by toString; defaults to false until setToday runs.
 */
boolean isToday;

    public String getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public int getLiveId() {
        return liveId;
    }

    public String getLiveTime() {
        return liveTime;
    }

    public String getProgramName() {
        return programName;
    }

    public String getProgramTitle() {
        // Returns the same programName as getProgramName.
        return programName;
    }

    public Object getUpdateTime() {
        return updateTime;
    }

    public boolean isToday() {
        return isToday;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLiveId(int liveId) {
        this.liveId = liveId;
    }

    public void setLiveTime(String liveTime) {
        this.liveTime = liveTime;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setToday(boolean today) {
        isToday = today;
    }

    public void setUpdateTime(Object updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "PreviewEntity{" +
                "id=" + id +
                ", liveId=" + liveId +
                ", programName='" + programName + '\'' +
                ", liveTime='" + liveTime + '\'' +
                ", createTime='" + createTime + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
}
