/*
 * Holds one film or show entry for lists: ids, names in three languages, logos, score, tags, and
 * audio and subtitle info. getLocalizedName picks a name by user locale. The tag getters pick
 * MovieTag entries by the leading digit of their id, or by id 4. hasMultipleAudioTracks and
 * hasSubtitles run the raw strings through isMeaningful. audioTrack and subtitles go through
 * LenientStringAdapter, so any JSON value lands in them as text.
 */
package com.zenvaria.dal.entity;

import app.AppHolder;
import com.zenvaria.dal.utils.LocaleManager;

import java.io.Serializable;
import java.util.List;

public class MovieInfo implements Serializable {

    private int authId;
    private String cnName;
    private int demandId;
    private String enName;
    private int ending;
    private int id;
    private int historyId;
    private String logoUrl;
    private String logoUrl2;
    private String maxSelectionName;
    private Double score;
    private String twName;
    private List<MovieTag> tags;
    int typeValue;

    @com.google.gson.annotations.JsonAdapter(LenientStringAdapter.class)
    private String audioTrack;

    @com.google.gson.annotations.JsonAdapter(LenientStringAdapter.class)
    private String subtitles;

    public MovieInfo(String cnName, String twName, String enName) {
        this.cnName = cnName;
        this.twName = twName;
        this.enName = enName;
    }

    /**
     * Leaves every field at its default; score stays null until set, and getScore reports that as
     * 0.0.
     */
    public MovieInfo() {}

    /**
     * 判断字段是否真有内容：空串、"null"、"0"、"false"、"[]" 一律视为没有。
     */
    private static boolean isMeaningful(String v) {
        if (v == null) return false;
        // Values are trimmed first, so " 0 " counts as empty. The "[]" check is exact, so "[ ]"
        // counts as content.
        String t = v.trim();
        return !t.isEmpty()
                && !"null".equalsIgnoreCase(t)
                && !"0".equals(t)
                && !"false".equalsIgnoreCase(t)
                && !"[]".equals(t);
    }

    public void setAuthId(int authId) {
        this.authId = authId;
    }

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setDemandId(int demandId) {
        this.demandId = demandId;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setEnding(int ending) {
        this.ending = ending;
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

    public void setMaxSelectionName(String maxSelectionName) {
        this.maxSelectionName = maxSelectionName;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public void setTags(List<MovieTag> tags) {
        this.tags = tags;
    }

    public void setTwName(String twName) {
        this.twName = twName;
    }

    public void setTypeValue(int typeValue) {
        this.typeValue = typeValue;
    }

    /** Id of the server's history record this entry came from (0 when absent). */
    public int getHistoryId() {
        return historyId;
    }

    public int getAuthId() {
        return authId;
    }

    public String getCnName() {
        return cnName;
    }

    public int getDemandId() {
        return demandId;
    }

    public String getEnName() {
        return enName;
    }

    public int getEnding() {
        return ending;
    }

    public int getId() {
        return id;
    }

    public String getTagNames() {
        // Collects tags whose decimal id starts with 2 (2, 20, 215 and so on), each followed by
        // "|". Ids 21 "A", 3 "B" and 205 "C" give "A|C|", then "A|C" after the last "|" is cut.
        StringBuffer enNames = new StringBuffer();
        if (tags != null) {
            for (int i = 0; tags.size() > i; i++) {
                String string = tags.get(i).getId() + "";
                if (string.startsWith("2")) {
                    enNames.append(tags.get(i).getLocalizedName());
                    enNames.append("|");
                }
            }
        }
        // A length of 1 means only a lone "|" from a tag with an empty name, so that case also
        // returns the empty string.
        if (enNames.toString().length() > 1) {
            return enNames.substring(0, enNames.length() - 1);
        }
        return "";
    }

    // 获取主分组
    public String getPrimaryTag() {
        if (tags != null) {
            for (int i = 0; tags.size() > i; i++) {
                // Returns the first tag whose id starts with 1, such as 1, 12 or 100; a negative
                // id starts with "-" and never matches.
                String string = tags.get(i).getId() + "";
                if (string.startsWith("1")) {
                    return tags.get(i).getLocalizedName();
                }
            }
        }
        return "";
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoUrl2() {
        return logoUrl2;
    }

    public String getMaxSelectionName() {
        return maxSelectionName;
    }

    public String getTag4Name() {
        if (tags != null) {
            for (int i = 0; tags.size() > i; i++) {
                // Matches id 4 exactly, unlike the prefix checks above, and returns the first such
                // tag's localized name.
                if (tags.get(i).getId() == 4) {
                    return tags.get(i).getLocalizedName();
                }
            }
        }
        return "";
    }

    public Double getScore() {
        // A null score is reported as 0.0, so callers never get null from this getter.
        return score == null ? 0.0 : score.doubleValue();
    }

    public List<MovieTag> getTags() {
        return tags;
    }

    public String getLocalizedName() {
        // The Chinese locale gives cnName, the US locale enName and any other locale twName; the
        // locale is looked up on each call.
        int currentLang = LocaleManager.CHINA_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext())) ? 0 :
                LocaleManager.US_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext())) ? 1 : 2;
        if (0 == currentLang) {
            return cnName;
        } else if (1 == currentLang) {
            return enName;
        }
        return twName;
    }

    public String getTwName() {
        return twName;
    }

    public int getTypeValue() {
        return typeValue;
    }

    /**
     * 是否需要显示多音轨角标：仅当含 2 个或以上真实音轨时才返回 true。
     * 支持 \n / \r / | / ; 作为分隔符；空/占位（[] / null / 0 / "null"）一律视为没有。
     */
    public boolean hasMultipleAudioTracks() {
        if (!isMeaningful(audioTrack)) return false;
        // The + joins runs of separators, and split drops trailing empty parts. "zh|en" gives 2
        // and true, "zh||" gives 1 and false, and "zh;|en" gives 2.
        String[] parts = audioTrack.split("[\\n\\r|;]+");
        int count = 0;
        for (String p : parts) {
            if (p.trim().length() > 0) count++;
        }
        return count >= 2;
    }

    public boolean hasSubtitles() {
        // One meaningful entry is enough here, unlike the two tracks the audio badge needs.
        return isMeaningful(subtitles);
    }

    @Override
    public String toString() {
        // The label reads ListMovieInfoEntity; historyId, audioTrack and subtitles are not
        // printed.
        return "ListMovieInfoEntity{" +
                "id=" + id +
                ", authId=" + authId +
                ", demandId=" + demandId +
                ", typeValue=" + typeValue +
                ", score=" + score +
                ", cnName='" + cnName + '\'' +
                ", twName='" + twName + '\'' +
                ", enName='" + enName + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", logoUrl2='" + logoUrl2 + '\'' +
                ", maxSelectionName='" + maxSelectionName + '\'' +
                ", ending=" + ending +
                ", tags=" + tags +
                '}';
    }
}
