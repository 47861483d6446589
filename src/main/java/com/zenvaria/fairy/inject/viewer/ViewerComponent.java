/*
 * Fragment-scoped graph for individual screens: it takes UserSession and ApiService from a
 * UserComponent and the current MvpViewer from ViewerModule, then fills the injectable members of
 * the listed activities, dialog and view. Each instance is bound to the single viewer its
 * ViewerModule was built with.
 */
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

@FragmentScope
@Component(
    dependencies = {UserComponent.class},
    modules = {ViewerModule.class}
)
public interface ViewerComponent {
    // Overloads are chosen by the argument's static type at compile time; a type not listed here
    // but extending a listed one gets only that supertype's injection.
    void inject(LiveActivity injectLiveActivity);

    void inject(SplashActivity injectSplashActivity);

    void inject(RegisterActivity injectRegisterActivity);

    void inject(MainActivity injectMainActivity);

    void inject(SettingActivity injectSettingActivity);

    void inject(PlayActivity injectPlayActivity);

    void inject(HistoryActivity injectHistoryActivity);

    void inject(DetailActivity injectDetailActivity);

    void inject(BackActivity injectBackActivity);

    void inject(SecondActivity injectSecondActivity);

    // ChannelDialog shares the live presenter wiring with LiveActivity.
    void inject(ChannelDialog injectChannelDialog);

    void inject(ZuiVideoView injectZuiVideoView);

    void inject(ListActivity injectListActivity);

    void inject(SearchActivity injectSearchActivity);

    void inject(FilterActivity injectFilterActivity);
}
