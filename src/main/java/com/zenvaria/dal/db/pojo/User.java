/*
 * Holds one user's login token and profile fields as a row of the User table, with the token as
 * primary key; Gson also fills it from JSON. Getters for vtype and trained turn a missing number
 * into 0, and the login and verification checks build on those defaults. A shared static instance
 * carrying the not-login token stands for a user who has not logged in.
 */
package com.zenvaria.dal.db.pojo;

import android.text.TextUtils;

import app.db.Column;
import app.db.Table;

import com.zenvaria.support.util.StringUtils;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

@Table
public class User implements Serializable {

    public static final String USER_TOKEN_KEY = "user_token";

    public static final String NOT_LOGIN_TOKEN_KEY="not_login_token";
    /**
     * Shared sentinel: isLoggedIn() returns false for it because its token equals
     * NOT_LOGIN_TOKEN_KEY.
     */
    public static final User NOT_LOGIN_USER=new User(NOT_LOGIN_TOKEN_KEY);

    /**
     * Column name "user_token" must match UserTableConfig.TOKEN_COLUMN, which parseFromCursor and
     * the binders use.
     */
    @Column(name=USER_TOKEN_KEY, primaryKey = true)
    String token;
    @Column
    String nickname;
    @Column
    String logo;
    @Column
    Integer vtype;
    @Column
    String desc;

    public String getBgpic() {
        return bgpic;
    }

    public void setBgpic(String bgpic) {
        this.bgpic = bgpic;
    }

    public String getTipspic() {
        return tipspic;
    }

    public void setTipspic(String tipspic) {
        this.tipspic = tipspic;
    }

    @Column
    String vetime;
    @Column
    Integer trained;
    @Column
    String bgpic;
    @Column
    String tipspic;
    /**
     * Gson reads the JSON key "tipsnum" into this field, while the table column is named
     * expiredTipCount.
     */
    @Column
    @SerializedName("tipsnum")
    Integer expiredTipCount;
    public User(String notLoginTokenKey) {
        this.token=notLoginTokenKey;
    }

    public User() {
    }
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Integer getVtype() {
        // A null vtype reads as 0, so isVerifiedUser() and isCertifiedType() can compare numbers
        // without unboxing null.
        return null==vtype?0:vtype;
    }

    public void setVtype(Integer vtype) {
        this.vtype = vtype;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Long getVetimeOrDefault(long defaultValue) {
        // When StringUtils.isEmpty reports vetime empty, defaultValue comes back; otherwise the
        // text is parsed, so "1500" gives 1500L and non-numeric text throws NumberFormatException.
        return StringUtils.isEmpty(vetime) ? defaultValue : Long.parseLong(vetime);
    }

    public String getVetime() {
        return vetime;
    }

    public void setVetime(String vetime) {
        this.vetime = vetime;
    }

    public Integer getTrained() {
        return null==trained?0:trained;
    }

    public void setTrained(Integer trained) {
        this.trained = trained;
    }



    public boolean isLoggedIn(){
        // False for the sentinel token and for a null or "" token, since TextUtils.isEmpty treats
        // both as empty.
        return !NOT_LOGIN_TOKEN_KEY.equals(getToken())&&!TextUtils.isEmpty(getToken());
    }
    public boolean isVerifiedUser(){
        // vtype 0 (including null, through getVtype()) and -1 both count as unverified; a
        // logged-in user with vtype 6 gives true.
        return isLoggedIn()&&(getVtype()!=0&&getVtype()!=-1);
    }

    @Override
    public String toString() {
        return "User{" +
                "token='" + token + '\'' +
                ", nickname='" + nickname + '\'' +
                ", logo='" + logo + '\'' +
                ", vtype=" + vtype +
                ", desc='" + desc + '\'' +
                ", vetime='" + vetime + '\'' +
                ", trained=" + trained +
                ", bgpic='" + bgpic + '\'' +
                ", expiredTipCount=" + expiredTipCount +
                '}';
    }


    public  boolean isCertifiedType(){
        // True only for vtype 6, 7, 8, 9 or 10, and unlike isVerifiedUser() it does not check
        // login.
        return   this.getVtype()==10||this.getVtype()==6||this.getVtype()==7||this.getVtype()==9||this.getVtype()==8;
    }

    public Integer getExpiredTipCount() {
        return expiredTipCount;
    }

    public void setExpiredTipCount(Integer expiredTipCount) {
        this.expiredTipCount = expiredTipCount;
    }
}
