/*
 * Holds one tag of a film entry: a numeric id and names in three languages, with getLocalizedName
 * choosing the display name by user locale.
 */
package com.zenvaria.dal.entity;

import app.AppHolder;
import com.zenvaria.dal.utils.LocaleManager;

import java.io.Serializable;

public class MovieTag implements Serializable {

    private String cnName;
    private String enName;
    /**
     * MovieInfo groups tags by this id. Ids starting with 2 feed getTagNames, the first id
     * starting with 1 is the primary tag, and id 4 is read by getTag4Name.
     */
    private int id;
    private String twName;

    public String getCnName() {
        return cnName;
    }

    public String getEnName() {
        return enName;
    }

    public int getId() {
        return id;
    }

    public String getLocalizedName() {
        // The Chinese locale gives cnName, the US locale enName and anything else twName.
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

    public void setCnName(String cnName) {
        this.cnName = cnName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTwName(String twName) {
        this.twName = twName;
    }

    @Override
    public String toString() {
        return "TagsBean{" +
                "id=" + id +
                ", cnName='" + cnName + '\'' +
                ", twName='" + twName + '\'' +
                ", enName='" + enName + '\'' +
                '}';
    }
}
