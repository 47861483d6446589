/*
 * Stores and reads user settings (token, selected player, column, channel id and channel bean) in
 * the shared preferences bound to "PREFS_GLOBAL". Every setter commits its write at once, and
 * getters read straight from prefs with no cache in this class. The constructor must finish
 * injection before any getter or setter runs, because prefs stays null until then.
 */
package com.zenvaria.bll.interactor.impl;

import app.api.UserSession;
import com.zenvaria.bll.interactor.BaseInteractor;
import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import javax.inject.Inject;
import javax.inject.Named;

public class SettingsInteractor extends BaseInteractor
    implements UserSession
{

    /**
     * Injected by settingsComponent() in the constructor, after super() returns.
     */
    @Inject
    @Named("PREFS_GLOBAL")
    SharedPrefsWrapper prefs;

    public SettingsInteractor()
    {
        //注入Settings Component(用于属性注入)。
        super();
        settingsComponent().injectInteractor(this);
    }

    @Override
    public void setSelectPlayer(int selectPlayer)
    {
        // commit() is called on every write, so each setter persists on its own rather than in a
        // batch.
        prefs.putInt("PREFS_SELECT_PLAYER", selectPlayer).commit();
    }

    @Override
    public int getColumnId()
    {
        // Returns -2 when no column was ever stored.
        return prefs.getIntOr("PREFS_COLUMNS", -2);
    }

    @Override
    public void setChannelBean(String channelBean)
    {
        prefs.putString("PREFS_CHANNEL_BEAN", channelBean).commit();
    }

    @Override
    public String getToken()
    {
       // Returns "not_login_token" when no token has been saved, so callers get a non-null marker
       // before login.
       return prefs.getStringOr("PREFS_GLOBAL_USER_TOKEN", "not_login_token");
    }

    @Override
    public void setChannelId(int channelId)
    {
        prefs.putInt("PREFS_CHANNEL_CODE", channelId).commit();
    }

    @Override
    public void setColumnId(int columnId)
    {
        prefs.putInt("PREFS_COLUMNS", columnId).commit();
    }

    @Override
    public void setToken(String token)
    {
        prefs.putString("PREFS_GLOBAL_USER_TOKEN", token).commit();
    }

    @Override
    public int getSelectPlayer()
    {
        return prefs.getIntOr("PREFS_SELECT_PLAYER", 0);
    }

    @Override
    public int getChannelId()
    {
        // Reads the "PREFS_CHANNEL_CODE" key that setChannelId writes, with no explicit default,
        // unlike getColumnId and getSelectPlayer.
        return prefs.getInt("PREFS_CHANNEL_CODE");
    }

    @Override
    public String getChannelBean()
    {
        // No explicit default; an unset bean returns whatever getString gives for a missing key.
        return prefs.getString("PREFS_CHANNEL_BEAN");
    }

}
