/*
 * Holds one film category or filter option: an id and names in three languages. It is built empty
 * and filled field by field, or filled all at once through the four-argument constructor.
 */
package com.zenvaria.dal.entity;

import app.AppHolder;
import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.support.xlog.XLog;

import java.io.Serializable;

public class MovieType implements Serializable {

    private int id;
    private String cnName;
    private String twName;
    private String enName;

    public MovieType() {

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

    public String getLocalizedName() {
        // Logs all three names under the tag dev on every call, before the locale is checked, so
        // each call adds one log line.
        XLog.info("dev","LocaleUtils getTitle cnName:"+cnName+",enName:"+enName+",twName:"+twName);
        // The user locale is read up to twice. Chinese picks cnName, US picks enName and any other
        // locale twName.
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
        return "MovieTypeInfoEntity{" +
                "id=" + id +
                ", cnName='" + cnName + '\'' +
                ", twName='" + twName + '\'' +
                ", enName='" + enName + '\'' +
                '}';
    }

    /**
     * Argument order is id, cnName, twName, enName, so the traditional name comes before the
     * English one.
     */
    public MovieType(int id, String cnName, String twName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.twName = twName;
        this.enName = enName;
    }
}
