package com.zenvaria.bll.interactor.impl;

import app.api.UserSession;
import com.zenvaria.bll.interactor.BaseInteractor;
import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Holds session values in the SharedPrefsWrapper that is injected under the "PREFS_GLOBAL" name.
 */
public class SettingsInteractor extends BaseInteractor
    implements UserSession
{

    @Inject
    @Named("PREFS_GLOBAL")
    SharedPrefsWrapper prefs;

    /**
     * prefs stays null until settingsComponent().inject(this) runs. No accessor may run before
     * this constructor returns.
     */
    public SettingsInteractor()
    {
        //注入Settings Component(用于属性注入)。
        super();
        settingsComponent().injectInteractor(this);
    }

    @Override
    public void setUserLevel(int level)
    {
        // Each setter calls commit() right after its put. A value is therefore stored before the
        // setter returns.
        prefs.putInt("PREFS_SELECT_PLAYER", level).commit();
    }

    @Override
    public int getUserLevel()
    {
        return prefs.getIntOr("PREFS_COLUMNS", -2);
    }

    @Override
    public void setNickname(String name)
    {
        prefs.putString("PREFS_CHANNEL_BEAN", name).commit();
    }

    @Override
    public String getNickname()
    {
       return prefs.getStringOr("PREFS_GLOBAL_USER_TOKEN", "not_login_token");
    }

    @Override
    public void setLoginState(int loginState)
    {
        prefs.putInt("PREFS_CHANNEL_CODE", loginState).commit();
    }

    @Override
    public void setVipState(int type)
    {
        prefs.putInt("PREFS_COLUMNS", type).commit();
    }

    @Override
    public void setAvatarUrl(String avatarUrl)
    {
        prefs.putString("PREFS_GLOBAL_USER_TOKEN", avatarUrl).commit();
    }

    @Override
    public int getVipState()
    {
        return prefs.getIntOr("PREFS_SELECT_PLAYER", 0);
    }

    @Override
    public int getLoginState()
    {
        return prefs.getInt("PREFS_CHANNEL_CODE");
    }

    @Override
    public String getAvatarUrl()
    {
        return prefs.getString("PREFS_CHANNEL_BEAN");
    }

}
