/*
 * Builds the screen-level object graph: two small adapters pull UserSession and ApiService out of
 * the parent UserComponent, ViewerModule supplies the current MvpViewer, and initialize() chains
 * these into a presenter members injector, a presenter provider and a screen injector for each
 * screen. Each inject overload hands its argument to the matching screen injector. Nothing in this
 * class adds caching, so reuse depends on the parent component and on the presenter factories. The
 * builder must receive both a ViewerModule and a UserComponent before build() succeeds.
 */
package com.zenvaria.fairy.inject.viewer;

import app.api.ApiService;
import app.api.UserSession;

import com.zenvaria.fairy.inject.user.UserComponent;
import com.zenvaria.fairy.ui.back.BackActivity;
import com.zenvaria.fairy.ui.back.BackActivityMembersInjector;
import com.zenvaria.fairy.ui.back.BackPresenterFactory;
import com.zenvaria.fairy.ui.back.BackPresenterImpl;
import com.zenvaria.fairy.ui.back.BackPresenterMembersInjector;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.detail.DetailActivityMembersInjector;
import com.zenvaria.fairy.ui.detail.DetailPresenter;
import com.zenvaria.fairy.ui.detail.DetailPresenter_Factory;
import com.zenvaria.fairy.ui.detail.DetailPresenter_MembersInjector;
import com.zenvaria.fairy.ui.filter.FilterActivity;
import com.zenvaria.fairy.ui.filter.FilterActivityInjector;
import com.zenvaria.fairy.ui.filter.FilterPresenterFactory;
import com.zenvaria.fairy.ui.filter.FilterPresenterImpl;
import com.zenvaria.fairy.ui.filter.FilterRepositoryInjector;
import com.zenvaria.fairy.ui.history.HistoryActivity;
import com.zenvaria.fairy.ui.history.HistoryActivityInjector;
import com.zenvaria.fairy.ui.history.HistoryPresenter;
import com.zenvaria.fairy.ui.history.HistoryPresenterFactory;
import com.zenvaria.fairy.ui.history.HistoryPresenterMembersInjector;
import com.zenvaria.fairy.ui.list.ListActivity;
import com.zenvaria.fairy.ui.list.ListActivity_MembersInjector;
import com.zenvaria.fairy.ui.list.VideoListPresenter;
import com.zenvaria.fairy.ui.list.VideoListPresenter_Factory;
import com.zenvaria.fairy.ui.list.VideoListPresenter_MembersInjector;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.live.LiveActivityInjector;
import com.zenvaria.fairy.ui.live.LiveChannelPresenter;
import com.zenvaria.fairy.ui.live.LiveChannelPresenterFactory;
import com.zenvaria.fairy.ui.live.LiveChannelPresenterMembersInjector;
import com.zenvaria.fairy.ui.live.dialog.channel.ChannelDialog;
import com.zenvaria.fairy.ui.live.dialog.channel.ChannelDialogMembersInjector;
import com.zenvaria.fairy.ui.live.video.VideoPresenter;
import com.zenvaria.fairy.ui.live.video.VideoPresenterFactory;
import com.zenvaria.fairy.ui.live.video.VideoPresenterMembersInjector;
import com.zenvaria.fairy.ui.live.video.ZuiVideoView;
import com.zenvaria.fairy.ui.live.video.ZuiVideoViewMembersInjector;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.fairy.ui.main.MainActivity_MembersInjector;
import com.zenvaria.fairy.ui.main.MainPresenter;
import com.zenvaria.fairy.ui.main.MainPresenterFactory;
import com.zenvaria.fairy.ui.main.MainPresenterMembersInjector;
import com.zenvaria.fairy.ui.player.PlayActivity;
import com.zenvaria.fairy.ui.player.PlayActivity_MembersInjector;
import com.zenvaria.fairy.ui.player.PlayPresenter;
import com.zenvaria.fairy.ui.player.PlayPresenter_Factory;
import com.zenvaria.fairy.ui.player.PlayPresenter_MembersInjector;
import com.zenvaria.fairy.ui.register.RegisterActivity;
import com.zenvaria.fairy.ui.register.RegisterActivityMembersInjector;
import com.zenvaria.fairy.ui.register.RegisterPresenter;
import com.zenvaria.fairy.ui.register.RegisterPresenterFactory;
import com.zenvaria.fairy.ui.register.RegisterPresenterMembersInjector;
import com.zenvaria.fairy.ui.search.SearchActivity;
import com.zenvaria.fairy.ui.search.SearchActivity_MembersInjector;
import com.zenvaria.fairy.ui.search.SearchPresenter;
import com.zenvaria.fairy.ui.search.SearchPresenter_Factory;
import com.zenvaria.fairy.ui.search.SearchPresenter_MembersInjector;
import com.zenvaria.fairy.ui.second.SecondActivity;
import com.zenvaria.fairy.ui.second.SecondActivity_MembersInjector;
import com.zenvaria.fairy.ui.second.SecondPresenter;
import com.zenvaria.fairy.ui.second.SecondPresenter_Factory;
import com.zenvaria.fairy.ui.second.SecondPresenter_MembersInjector;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.setting.SettingActivity_MembersInjector;
import com.zenvaria.fairy.ui.setting.SettingPresenter;
import com.zenvaria.fairy.ui.setting.SettingPresenter_Factory;
import com.zenvaria.fairy.ui.setting.SettingPresenter_MembersInjector;
import com.zenvaria.fairy.ui.splash.SplashActivity;
import com.zenvaria.fairy.ui.splash.SplashActivity_MembersInjector;
import com.zenvaria.fairy.ui.splash.SplashPresenter;
import com.zenvaria.fairy.ui.splash.SplashPresenterFactory;
import com.zenvaria.fairy.ui.splash.SplashPresenterMembersInjector;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.MembersInjector;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * apt 生成的东西 注意生成的代码都是有规律的  固定不变的
 */
@SuppressWarnings("all")
public final class DaggerViewerComponent implements ViewerComponent {
  /**
   * Forwards to the UserComponent on every get(); only the live, main and back presenters are
   * given it.
   */
  private Provider<UserSession> interactorProvider;

  /**
   * Also forwarded per get(); since the user component caches its ApiService, every presenter in
   * this graph receives that parent's single instance.
   */
  private Provider<ApiService> loaderProvider;

  private MembersInjector<LiveChannelPresenter> livePresenterInjector;

  /**
   * Reads ViewerModule.provideViewer() on each get(), so a presenter requested after the viewer
   * has been collected fails with NullPointerException.
   */
  private Provider<MvpViewer> viewerProvider;

  /**
   * Each screen follows one pattern: a members injector for the presenter's own fields, a provider
   * combining it with the viewer provider, and an injector for the screen that takes that
   * provider.
   */
  private MembersInjector<BackPresenterImpl> backPresenterInjector;

  private Provider<BackPresenterImpl> backPresenterProvider;

  private MembersInjector<ChannelDialog> channelDialogInjector;

  private MembersInjector<DetailActivity> detailActivityInjector;

  private MembersInjector<DetailPresenter> detailPresenterInjector;

  private Provider<DetailPresenter> detailPresenterProvider;

  private MembersInjector<FilterPresenterImpl> filterPresenterInjector;

  private Provider<FilterPresenterImpl> filterPresenterProvider;

  private MembersInjector<HistoryPresenter> historyPresenterInjector;

  private Provider<HistoryPresenter> historyPresenterProvider;

  /**
   * Shared by the LiveActivity and ChannelDialog injectors, the only presenter provider here with
   * two consumers.
   */
  private Provider<LiveChannelPresenter> livePresenterProvider;

  private MembersInjector<VideoListPresenter> listPresenterInjector;

  private Provider<VideoListPresenter> listPresenterProvider;

  private MembersInjector<MainPresenter> mainPresenterInjector;

  private Provider<MainPresenter> mainPresenterProvider;

  private MembersInjector<PlayPresenter> playerPresenterInjector;

  private Provider<PlayPresenter> playerPresenterProvider;

  private MembersInjector<RegisterPresenter> registerPresenterInjector;

  private Provider<RegisterPresenter> registerPresenterProvider;

  private MembersInjector<SearchPresenter> searchPresenterInjector;

  private Provider<SearchPresenter> searchPresenterProvider;

  private MembersInjector<SecondPresenter> secondPresenterInjector;

  private Provider<SecondPresenter> secondPresenterProvider;

  private MembersInjector<SettingPresenter> settingPresenterInjector;

  private Provider<SettingPresenter> settingPresenterProvider;

  private MembersInjector<SplashPresenter> splashPresenterInjector;

  private Provider<SplashPresenter> splashPresenterProvider;

  private MembersInjector<VideoPresenter> videoPresenterInjector;

  private Provider<VideoPresenter> videoPresenterProvider;

  /**
   * Screen injectors, one per inject overload, each built from that screen's presenter provider.
   */
  private MembersInjector<BackActivity> backActivityInjector;

  private MembersInjector<FilterActivity> filterActivityInjector;

  private MembersInjector<HistoryActivity> historyActivityInjector;

  private MembersInjector<LiveActivity> liveActivityInjector;

  private MembersInjector<ListActivity> listActivityInjector;

  private MembersInjector<MainActivity> mainActivityInjector;

  private MembersInjector<PlayActivity> playActivityInjector;

  private MembersInjector<RegisterActivity> registerActivityInjector;

  private MembersInjector<SearchActivity> searchActivityInjector;

  private MembersInjector<SecondActivity> secondActivityInjector;

  private MembersInjector<SettingActivity> settingActivityInjector;

  private MembersInjector<SplashActivity> splashActivityInjector;

  /**
   * ZuiVideoView is a view rather than an activity but is wired the same way, through the video
   * presenter provider.
   */
  private MembersInjector<ZuiVideoView> zuiVideoViewInjector;

  private DaggerViewerComponent(Builder builder) {
    // Wiring is done once, here; a different ViewerModule or parent needs a new component.
    initialize(builder);
  }

  /**
   * The constructor is private, so this is the only way to create instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // These two adapters and viewerProvider must be assigned before the create() calls below,
    // because each call captures the field's current value and a reordered line would hand it
    // null.
    this.interactorProvider = new ViewerInteractorProvider(builder.userComponent);
    this.loaderProvider = new ViewerLoaderProvider(builder.userComponent);
    // The interactor is passed before the loader here; the main and back injectors take the loader
    // first, so argument order must follow each create() signature.
    this.livePresenterInjector =
        LiveChannelPresenterMembersInjector.create(interactorProvider, loaderProvider);
    // Not wrapped in DoubleCheck, so the viewer is looked up again on each presenter request
    // rather than held by this component.
    this.viewerProvider = ProvideViewerFactory.create(builder.viewerModule);
    // This provider must exist before liveActivityInjector and, further down,
    // channelDialogInjector are created.
    this.livePresenterProvider =
        LiveChannelPresenterFactory.create(livePresenterInjector, viewerProvider);
    this.liveActivityInjector = LiveActivityInjector.create(livePresenterProvider);
    // Splash, register, setting, play, history, detail, second, video, list, search and filter
    // presenters are given only the ApiService.
    this.splashPresenterInjector =
        SplashPresenterMembersInjector.create(loaderProvider);
    this.splashPresenterProvider =
        SplashPresenterFactory.create(splashPresenterInjector, viewerProvider);
    this.splashActivityInjector =
        SplashActivity_MembersInjector.create(splashPresenterProvider);
    this.registerPresenterInjector = RegisterPresenterMembersInjector.create(loaderProvider);
    this.registerPresenterProvider =
        RegisterPresenterFactory.create(registerPresenterInjector, viewerProvider);
    this.registerActivityInjector =
        RegisterActivityMembersInjector.create(registerPresenterProvider);
    // Like the back presenter, main receives both the ApiService and the UserSession, in that
    // order.
    this.mainPresenterInjector =
        MainPresenterMembersInjector.create(loaderProvider, interactorProvider);
    this.mainPresenterProvider =
        MainPresenterFactory.create(mainPresenterInjector, viewerProvider);
    this.mainActivityInjector = MainActivity_MembersInjector.create(mainPresenterProvider);
    this.settingPresenterInjector = SettingPresenter_MembersInjector.create(loaderProvider);
    this.settingPresenterProvider =
        SettingPresenter_Factory.create(settingPresenterInjector, viewerProvider);
    this.settingActivityInjector =
        SettingActivity_MembersInjector.create(settingPresenterProvider);
    this.playerPresenterInjector = PlayPresenter_MembersInjector.create(loaderProvider);
    this.playerPresenterProvider =
        PlayPresenter_Factory.create(playerPresenterInjector, viewerProvider);
    this.playActivityInjector = PlayActivity_MembersInjector.create(playerPresenterProvider);
    this.historyPresenterInjector =
        HistoryPresenterMembersInjector.create(loaderProvider);
    this.historyPresenterProvider =
        HistoryPresenterFactory.create(historyPresenterInjector, viewerProvider);
    this.historyActivityInjector =
        HistoryActivityInjector.create(historyPresenterProvider);
    this.detailPresenterInjector = DetailPresenter_MembersInjector.create(loaderProvider);
    this.detailPresenterProvider =
        DetailPresenter_Factory.create(detailPresenterInjector, viewerProvider);
    this.detailActivityInjector =
        DetailActivityMembersInjector.create(detailPresenterProvider);
    // Back reuses main's order; these two and live are the only presenters that see the
    // UserSession.
    this.backPresenterInjector =
        BackPresenterMembersInjector.create(loaderProvider, interactorProvider);
    this.backPresenterProvider =
        BackPresenterFactory.create(backPresenterInjector, viewerProvider);
    this.backActivityInjector = BackActivityMembersInjector.create(backPresenterProvider);
    this.secondPresenterInjector = SecondPresenter_MembersInjector.create(loaderProvider);
    this.secondPresenterProvider =
        SecondPresenter_Factory.create(secondPresenterInjector, viewerProvider);
    this.secondActivityInjector =
        SecondActivity_MembersInjector.create(secondPresenterProvider);
    // The dialog reuses livePresenterProvider instead of a presenter chain of its own, so it gets
    // the same presenter wiring as LiveActivity.
    this.channelDialogInjector = ChannelDialogMembersInjector.create(livePresenterProvider);
    this.videoPresenterInjector = VideoPresenterMembersInjector.create(loaderProvider);
    this.videoPresenterProvider =
        VideoPresenterFactory.create(videoPresenterInjector, viewerProvider);
    // The video view is wired like a screen, through a VideoPresenter built against the same
    // viewer provider.
    this.zuiVideoViewInjector = ZuiVideoViewMembersInjector.create(videoPresenterProvider);
    this.listPresenterInjector = VideoListPresenter_MembersInjector.create(loaderProvider);
    this.listPresenterProvider =
        VideoListPresenter_Factory.create(listPresenterInjector, viewerProvider);
    // List, search and filter repeat the three-step chain with their own types: presenter
    // injector, then presenter provider, then screen injector.
    this.listActivityInjector = ListActivity_MembersInjector.create(listPresenterProvider);
    this.searchPresenterInjector = SearchPresenter_MembersInjector.create(loaderProvider);
    this.searchPresenterProvider =
        SearchPresenter_Factory.create(searchPresenterInjector, viewerProvider);
    this.searchActivityInjector = SearchActivity_MembersInjector.create(searchPresenterProvider);
    this.filterPresenterInjector = FilterRepositoryInjector.create(loaderProvider);
    this.filterPresenterProvider =
        FilterPresenterFactory.create(filterPresenterInjector, viewerProvider);
    // Every injector field that the inject methods read has been assigned by this point.
    this.filterActivityInjector = FilterActivityInjector.create(filterPresenterProvider);
  }

  @Override
  public void inject(LiveActivity arg0) {
    // Hands the activity to the screen injector built in initialize(); a null argument is passed
    // on with no check here.
    liveActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(SplashActivity arg0) {
    splashActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(RegisterActivity arg0) {
    registerActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(MainActivity arg0) {
    mainActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(SettingActivity arg0) {
    settingActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(PlayActivity arg0) {
    playActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(HistoryActivity arg0) {
    historyActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(DetailActivity arg0) {
    detailActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(BackActivity arg0) {
    backActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(SecondActivity arg0) {
    secondActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(ChannelDialog arg0) {
    // Uses the same live presenter provider as inject(LiveActivity).
    channelDialogInjector.injectMembers(arg0);
  }

  @Override
  public void inject(ZuiVideoView arg0) {
    // Injects a view, not an activity, through the video presenter chain.
    zuiVideoViewInjector.injectMembers(arg0);
  }

  @Override
  public void inject(ListActivity arg0) {
    listActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(SearchActivity arg0) {
    searchActivityInjector.injectMembers(arg0);
  }

  @Override
  public void inject(FilterActivity arg0) {
    filterActivityInjector.injectMembers(arg0);
  }

  /**
   * Collects the two required inputs; the setters reject null at once, and build() checks that
   * neither was skipped.
   */
  public static final class Builder {
    private ViewerModule viewerModule;

    private UserComponent userComponent;

    private Builder() {}

    public ViewerComponent build() {
      // ViewerModule is checked first, so when both are missing the error names ViewerModule;
      // unlike DaggerUserComponent no default is created, because the module needs a viewer.
      if (viewerModule == null) {
        throw new IllegalStateException(ViewerModule.class.getCanonicalName() + " must be set");
      }
      // A UserComponent is required because both dependency adapters forward to it on every get().
      if (userComponent == null) {
        throw new IllegalStateException(UserComponent.class.getCanonicalName() + " must be set");
      }
      // The constructor runs initialize() immediately, so all wiring uses the module and component
      // the builder holds at this moment.
      return new DaggerViewerComponent(this);
    }

    /**
     * Replaces any earlier value; the last call before build() wins.
     */
    public Builder viewerModule(ViewerModule viewerModule) {
      this.viewerModule = Preconditions.checkNotNull(viewerModule);
      return this;
    }

    /**
     * The adapters keep this reference for the graph's lifetime, so the parent stays reachable
     * while this component is.
     */
    public Builder userComponent(UserComponent userComponent) {
      this.userComponent = Preconditions.checkNotNull(userComponent);
      return this;
    }
  }

  /**
   * Adapter that asks UserComponent.interactor() on each get() and throws NullPointerException if
   * it returns null; no result is cached here.
   */
  private static class ViewerInteractorProvider implements Provider<UserSession> {
    private final UserComponent userComponent;

    ViewerInteractorProvider(UserComponent userComponent) {
      this.userComponent = userComponent;
    }

    @Override
    public UserSession get() {
      // The message names a component method, marking the parent's result, not a module, as the
      // source of the null.
      return Preconditions.checkNotNull(
          userComponent.interactor(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Adapter for the ApiService with the same null check, forwarding every get() to
   * UserComponent.loader().
   */
  private static class ViewerLoaderProvider implements Provider<ApiService> {
    private final UserComponent userComponent;

    ViewerLoaderProvider(UserComponent userComponent) {
      this.userComponent = userComponent;
    }

    @Override
    public ApiService get() {
      // loader() on the parent is backed by DoubleCheck in DaggerUserComponent, so repeated calls
      // here return one ApiService per parent.
      return Preconditions.checkNotNull(
          userComponent.loader(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
