/*
 * Holds one live TV channel: ids, sort key, names in three languages, logo and stream URLs, lock
 * fields and program previews. The class is also a Comparator that orders channels by sort.
 * getLocalizedName picks one of the three names from the user's current locale. The transient
 * fields hold per-session UI state that is left out when the object is serialized.
 */
package com.zenvaria.dal.entity;

import android.text.TextUtils;

import app.AppHolder;
import com.zenvaria.dal.utils.LocaleManager;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * 直播频道
 */
public class ChannelInfo implements Serializable, Comparator<ChannelInfo> {
    private String cnName;
    private String enName;
    private int id;
    private String logoUrl;
    private String password;
    /**
     * Program previews for this channel. The field is package-private, and its getter and setter
     * pass the same list object with no copy.
     */
    List<PreviewEntity> previewEntities;
    private int pwd;
    private int sort;
    private String sourceUrl;
    private String twName;
    private boolean hasPreview;
    boolean isSelect;
    /**
     * Transient, so neither Java serialization nor a default Gson instance carries flagged or
     * extra; after a reload they start as false and null.
     */
    public transient boolean flagged;
    /** A temporary item (the live sports entries): played but not saved as the last or recent channel. */
    public transient boolean virtual;
    public transient Object extra;

    public void setTwName(String twName) {
        this.twName = twName;
    }

    @Override
    public int compare(ChannelInfo o1, ChannelInfo o2) {
        // Orders ascending by sort: with sort 3 and 5 the result is -2, so the first channel goes
        // ahead of the second.
        return o1.getSort() - o2.getSort();
    }

    public String getLocalizedName() {
        // The Chinese locale picks cnName and the US locale picks enName. Every other locale falls
        // through to twName, which may be null.
        int currentLang = LocaleManager.CHINA_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext())) ? 0 :
                LocaleManager.US_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext())) ? 1 : 2;
        if (0 == currentLang) {
            return cnName;
        } else if (1 == currentLang) {
            return enName;
        }
        return twName;
    }

    public String getCnName() {
        return cnName;
    }

    public String getEnName() {
        return enName;
    }

    public int getId() {
        return id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPassword() {
        return password;
    }

    public List<PreviewEntity> getPreviewEntities() {
        return previewEntities;
    }

    public int getPwd() {
        return pwd;
    }

    public int getSort() {
        return sort;
    }

    public String getSourceUrl() {
        // Never returns null: a null or empty sourceUrl comes back as an empty string, so callers
        // can test isEmpty() without a null check.
        return TextUtils.isEmpty(sourceUrl) ? "" : sourceUrl;
    }

    public String getTwName() {
        return twName;
    }

    public boolean isHasPreview() {
        return hasPreview;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setHasPreview(boolean hasPreview) {
        this.hasPreview = hasPreview;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    @Override
    public String toString() {
        // The log label reads ListBean rather than the class name; the preview list and the
        // transient fields are not printed.
        return "ListBean{" +
                "id=" + id +
                ", sort=" + sort +
                ", cnName='" + cnName + '\'' +
                ", twName='" + twName + '\'' +
                ", enName='" + enName + '\'' +
                ", pwd=" + pwd +
                ", password='" + password + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", sourceUrl='" + sourceUrl + '\'' +
                '}';
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPreviewEntities(List<PreviewEntity> previewEntities) {
        this.previewEntities = previewEntities;
    }

    public void setPwd(int pwd) {
        this.pwd = pwd;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}
