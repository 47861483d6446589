/*
 * Holds one film record: names and descriptions in several languages, lists of integer ids, scores
 * and counters, image URLs and the episode selections shown for it. The class is Serializable, and
 * its only constructor takes the picture and title, so every other field keeps its Java default
 * (0, false or null) until its setter is called. getLocalizedDesc is the one method with logic. It
 * reads the user's locale through LocaleManager, using the context held by AppHolder, and returns
 * the Chinese or English description to match.
 */
package com.zenvaria.dal.entity;

import java.io.Serializable;
import java.util.List;

import app.AppHolder;
import com.zenvaria.dal.utils.LocaleManager;

public class FilmEntity implements Serializable {

    private int areaId;
    private int channelId;
    private String cnDesc; // 中文简介
    private String cnName;
    private String createTime;
    /**
     * The three id lists are stored and returned as the same references the setters receive, so
     * changes made through one holder show up in the other.
     */
    private List<Integer> demandSourceList;
    private List<Integer> demandTagList;
    private List<Integer> demandTypeList;
    private String director;
    private String enDesc;
    private String enName;

    private int enable;
    private int ending;
    private String firstSpell;
    private int hits;
    private int id;
    private String logoUrl;
    private String logoUrl2;

    private int score;
    private int sort;
    private String staror;
    private String twName;
    private String updateTime;
    /**
     * title, pic, desc, episodeEntities and isCollect are package-private, so classes in
     * com.zenvaria.dal.entity can reach them directly. desc has no accessor in this class.
     */
    String title;

    /**
     * Kept as a plain int, so an unset year reads as 0 rather than null.
     */
    private int year;

    String pic;
    String desc;

    /**
     * Package-private like title, pic and desc. setEpisodeEntities assigns the given list
     * directly, so the caller's list and this field share one instance.
     */
    List<DemandSelection> episodeEntities;

    public boolean isCollect() {
        return isCollect;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public void setCollect(boolean collect) {
        isCollect = collect;
    }

    /**
     * Declared after its accessors but belongs with them: package-private, written by setCollect,
     * read by isCollect, and false until set.
     */
    boolean isCollect;

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setCnDesc(String cnDesc) {
        this.cnDesc = cnDesc;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDemandSourceList(List<Integer> demandSourceList) {
        this.demandSourceList = demandSourceList;
    }

    public void setDemandTagList(List<Integer> demandTagList) {
        this.demandTagList = demandTagList;
    }

    public void setDemandTypeList(List<Integer> demandTypeList) {
        this.demandTypeList = demandTypeList;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setEnDesc(String enDesc) {
        this.enDesc = enDesc;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setEnding(int ending) {
        this.ending = ending;
    }

    public void setEpisodeEntities(List<DemandSelection> episodeEntities) {
        this.episodeEntities = episodeEntities;
    }

    public void setFirstSpell(String firstSpell) {
        this.firstSpell = firstSpell;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setLogoUrl2(String logoUrl2) {
        this.logoUrl2 = logoUrl2;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setStaror(String staror) {
        this.staror = staror;
    }

    public String getCnDesc() {
        return cnDesc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCnName() {
        return cnName;
    }

    public void setTwName(String twName) {
        this.twName = twName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public List<Integer> getDemandSourceList() {
        return demandSourceList;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public List<Integer> getDemandTagList() {
        return demandTagList;
    }

    public List<Integer> getDemandTypeList() {
        return demandTypeList;
    }

    /**
     * 根据当前系统语言跟数据库简介枚举匹配
     */
    public String getLocalizedDesc(){
        // Maps the locale to a code: China gives 0, US gives 1, anything else gives 2. The locale
        // is looked up afresh for each comparison, so each call needs AppHolder to already hold a
        // context.
        int type = 0;
        if (LocaleManager.CHINA_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext()))) {
            type = 0;
        } else if (LocaleManager.US_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext()))) {
            type = 1;
        } else {
            type = 2;
        }

        // Code 2 has no branch of its own and falls through to the final return, so every locale
        // except US gets cnDesc. For example, a US user gets enDesc, while a user in any third
        // locale gets cnDesc. Whichever field is chosen is returned as is, even if it is null.
        if (type == 0){
            return cnDesc;
        } else if (type == 1){
            return enDesc;
        }

        return cnDesc;
    }


    public String getDirector() {
        return director;
    }

    public String getEnDesc() {
        return enDesc;
    }

    public String getEnName() {
        return enName;
    }

    public int getEnable() {
        return enable;
    }

    public int getEnding() {
        return ending;
    }

    public List<DemandSelection> getEpisodeEntities() {
        return episodeEntities;
    }

    public String getFirstSpell() {
        return firstSpell;
    }

    public int getHits() {
        return hits;
    }

    public int getId() {
        return id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoUrl2() {
        return logoUrl2;
    }

    public String getPic() {
        return pic;
    }

    public int getScore() {
        return score;
    }

    public int getSort() {
        return sort;
    }

    public String getStaror() {
        return staror;
    }

    public String getTitle() {
        return title;
    }

    public String getTwName() {
        return twName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getYear() {
        return year;
    }

    /**
     * The only constructor. Code that builds a FilmEntity must pass pic and title; the remaining
     * fields are filled in afterwards through setters.
     */
    public FilmEntity(String pic, String title) {
        this.pic = pic;
        this.title = title;
    }
}
