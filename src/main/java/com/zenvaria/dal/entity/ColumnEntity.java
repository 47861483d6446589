/*
 * Describes one channel category: id, sort key, names in three languages, lock fields, timestamps
 * kept as strings, and the ChannelInfo entries under it in treeList. getLocalizedName chooses the
 * display name from the user locale the same way the channel does. isSelect is an ordinary field,
 * so it is serialized along with the data.
 */
package com.zenvaria.dal.entity;

import app.AppHolder;
import com.zenvaria.dal.utils.LocaleManager;

import java.io.Serializable;
import java.util.List;

/**
 * 分类
 */
public class ColumnEntity implements Serializable {

    private int id;
    private int sort;
    private String cnName;
    private String twName;
    private String enName;
    private int pwd;
    private String password;
    private String createTime;
    private String updateTime;
    /**
     * Channels belonging to this category; package-private, and its getter and setter pass the
     * same list object with no copy.
     */
    List<ChannelInfo> treeList;
    boolean isSelect;
    /** Column type from the server; live TV steps through the channels of type 0 (except code "SP"). */
    private int type;
    /**
     * Has a getter but no setter, like type, so only field-level population can fill it.
     */
    private String code;

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getCnName() {
        return cnName;
    }

    public String getLocalizedName() {
        // Reads the user locale and maps Chinese to cnName, US to enName and any other locale to
        // twName; a null name is returned as is.
        int currentLang = LocaleManager.CHINA_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext())) ? 0 :
                LocaleManager.US_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext())) ? 1 : 2;
        if (0 == currentLang) {
            return cnName;
        } else if (1 == currentLang) {
            return enName;
        }
        return twName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEnName() {
        return enName;
    }

    public int getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public int getPwd() {
        return pwd;
    }

    public int getSort() {
        return sort;
    }

    public List<ChannelInfo> getTreeList() {
        return treeList;
    }

    public String getTwName() {
        return twName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPwd(int pwd) {
        this.pwd = pwd;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public String toString() {
        // The label reads ColumnsEntity. type and code are left out, while treeList prints every
        // nested channel.
        return "ColumnsEntity{" +
                "isSelect=" + isSelect +
                ", id=" + id +
                ", sort=" + sort +
                ", cnName='" + cnName + '\'' +
                ", twName='" + twName + '\'' +
                ", enName='" + enName + '\'' +
                ", pwd=" + pwd +
                ", password='" + password + '\'' +
                ", createTime='" + createTime + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", treeList=" + treeList +
                '}';
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTreeList(List<ChannelInfo> treeList) {
        this.treeList = treeList;
    }

    public void setTwName(String twName) {
        this.twName = twName;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

}
