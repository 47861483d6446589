package com.zenvaria.fairy.inject.viewer;

import app.di.FragmentScope;

import com.zenvaria.fairy.inject.user.UserComponent;
import com.zenvaria.fairy.ui.back.BackActivity;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.filter.FilterActivity;
import com.zenvaria.fairy.ui.history.HistoryActivity;
import com.zenvaria.fairy.ui.list.ListActivity;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.live.dialog.channel.ChannelDialog;
import com.zenvaria.fairy.ui.live.video.ZuiVideoView;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.fairy.ui.player.PlayActivity;
import com.zenvaria.fairy.ui.register.RegisterActivity;
import com.zenvaria.fairy.ui.search.SearchActivity;
import com.zenvaria.fairy.ui.second.SecondActivity;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.splash.SplashActivity;

import dagger.Component;

/**
 * Depends on UserComponent for the session and the loader; each level of the chain carries its own
 * scope annotation.
 */
@FragmentScope
@Component(
    dependencies = {UserComponent.class},
    modules = {ViewerModule.class}
)
public interface ViewerComponent {
    // Once the viewer behind ViewerModule has been collected, any lookup through the viewer
    // provider fails with NullPointerException.
    void injectLiveActivity(LiveActivity injectLiveActivity);

    void injectSplashActivity(SplashActivity injectSplashActivity);

    void injectRegisterActivity(RegisterActivity injectRegisterActivity);

    void injectMainActivity(MainActivity injectMainActivity);

    void injectSettingActivity(SettingActivity injectSettingActivity);

    void injectPlayActivity(PlayActivity injectPlayActivity);

    void injectHistoryActivity(HistoryActivity injectHistoryActivity);

    void injectDetailActivity(DetailActivity injectDetailActivity);

    void injectBackActivity(BackActivity injectBackActivity);

    void injectSecondActivity(SecondActivity injectSecondActivity);

    // ChannelDialog draws on the same live presenter provider as LiveActivity.
    void injectChannelDialog(ChannelDialog injectChannelDialog);

    void injectZuiVideoView(ZuiVideoView injectZuiVideoView);

    void injectListActivity(ListActivity injectListActivity);

    void injectSearchActivity(SearchActivity injectSearchActivity);

    void injectFilterActivity(FilterActivity injectFilterActivity);
}
