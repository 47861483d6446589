/*
 * Wires MainActivity to its layout. The constructor looks up each required view by id and stores
 * it in the activity's package-visible fields, checking the type where a specific class is needed.
 * It also attaches debounced click listeners that forward to target.onClick for eight of those
 * views. The views with listeners are kept here as well so that unbind can detach them, and unbind
 * may run only once per binding.
 */
package com.zenvaria.fairy.ui.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvaria.fairy.control.view.ZuiMarqueeTextView;
import com.zenvaria.fairy.ui.main.widget.HomeScrollView;
import com.zenvaria.fairy.ui.main.widget.HomeTabBar;
import com.zenvaria.fairy.ui.widget.BackdropView;
import com.zenvaria.fairy.ui.widget.NetworkBadgeView;
import com.zenvaria.fairy.ui.widget.ThemeBackdropView;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.newsunshine.turbo.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind; a null value marks the binding as already
   * cleared.
   */
  private MainActivity target;

  /**
   * This and the seven fields below hold the views that received click listeners, kept only so
   * unbind can remove them.
   */
  private View searchTitleView;

  private View historyTitleView;

  private View settingTitleView;

  private View lastDayView;

  private View heroPosterFrameView;

  private View heroPlayView;

  private View heroDetailView;

  private View heroThirdView;

  /**
   * Binds against the window's decor view, so the activity's content view must already be set or
   * the required lookups throw.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.backdrop = Utils.findRequiredViewAsType(source, R.id.home_backdrop, "field 'backdrop'", BackdropView.class);
    target.specialBg = Utils.findRequiredView(source, R.id.home_special_bg, "field 'specialBg'");
    target.specialIcon = Utils.findRequiredViewAsType(source, R.id.home_special_icon, "field 'specialIcon'", ImageView.class);
    target.themeBg = Utils.findRequiredViewAsType(source, R.id.home_theme_bg, "field 'themeBg'", ThemeBackdropView.class);
    target.topBar = Utils.findRequiredViewAsType(source, R.id.home_top_bar, "field 'topBar'", ViewGroup.class);
    target.tabsScroll = Utils.findRequiredView(source, R.id.home_tabs_scroll, "field 'tabsScroll'");
    target.tabBar = Utils.findRequiredViewAsType(source, R.id.home_tab_bar, "field 'tabBar'", HomeTabBar.class);
    target.topButtons = Utils.findRequiredViewAsType(source, R.id.home_top_buttons, "field 'topButtons'", ViewGroup.class);
    // The description names both the field and the click method, so an error for a missing view
    // mentions both bindings.
    view = Utils.findRequiredView(source, R.id.activity_main_tab_search_tv, "field 'searchTitle' and method 'onClick'");
    // castView checks the found view against TvPillButton and throws when the class does not
    // match.
    target.searchTitle = Utils.castView(view, R.id.activity_main_tab_search_tv, "field 'searchTitle'", TvPillButton.class);
    searchTitleView = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double press reaches
    // onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All eight listeners call the same target.onClick, so that method must tell the buttons
        // apart by the clicked view's id.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_main_tab_his_tv, "field 'historyTitle' and method 'onClick'");
    target.historyTitle = Utils.castView(view, R.id.activity_main_tab_his_tv, "field 'historyTitle'", TvPillButton.class);
    historyTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_main_tab_setting_tv, "field 'settingTitle' and method 'onClick'");
    target.settingTitle = Utils.castView(view, R.id.activity_main_tab_setting_tv, "field 'settingTitle'", TvPillButton.class);
    settingTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Views without a click method are only looked up and assigned; no reference to them is kept
    // in this binding.
    target.timeTv = Utils.findRequiredViewAsType(source, R.id.activity_main_tab_time_tv, "field 'timeTv'", TextView.class);
    target.networkBadge = Utils.findRequiredViewAsType(source, R.id.home_network_badge, "field 'networkBadge'", NetworkBadgeView.class);
    view = Utils.findRequiredView(source, R.id.activity_main_last_day_tv, "field 'lastDayTv' and method 'onClick'");
    target.lastDayTv = Utils.castView(view, R.id.activity_main_last_day_tv, "field 'lastDayTv'", TextView.class);
    lastDayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // tipsRl is stored as a plain View, with no type check.
    target.tipsRl = Utils.findRequiredView(source, R.id.activity_main_tip_ll, "field 'tipsRl'");
    target.noticeIcon = Utils.findRequiredViewAsType(source, R.id.home_notice_icon, "field 'noticeIcon'", ImageView.class);
    target.tipsFtv = Utils.findRequiredViewAsType(source, R.id.activity_main_tip_tv, "field 'tipsFtv'", ZuiMarqueeTextView.class);
    target.macTv = Utils.findRequiredViewAsType(source, R.id.activity_main_mac_tv, "field 'macTv'", TextView.class);
    target.heroBlock = Utils.findRequiredView(source, R.id.home_hero, "field 'heroBlock'");
    view = Utils.findRequiredView(source, R.id.home_hero_poster_frame, "field 'heroPosterFrame' and method 'onClick'");
    // heroPosterFrame takes the uncast view because its field needs no specific type.
    target.heroPosterFrame = view;
    heroPosterFrameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.heroPoster = Utils.findRequiredViewAsType(source, R.id.home_hero_poster, "field 'heroPoster'", ImageView.class);
    target.heroLabel = Utils.findRequiredViewAsType(source, R.id.home_hero_label, "field 'heroLabel'", TextView.class);
    target.heroTitle = Utils.findRequiredViewAsType(source, R.id.home_hero_title, "field 'heroTitle'", TextView.class);
    target.heroMeta = Utils.findRequiredViewAsType(source, R.id.home_hero_meta, "field 'heroMeta'", TextView.class);
    target.heroDesc = Utils.findRequiredViewAsType(source, R.id.home_hero_desc, "field 'heroDesc'", TextView.class);
    target.heroButtons = Utils.findRequiredViewAsType(source, R.id.home_hero_buttons, "field 'heroButtons'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.home_hero_play, "field 'heroPlay' and method 'onClick'");
    target.heroPlay = Utils.castView(view, R.id.home_hero_play, "field 'heroPlay'", TvPillButton.class);
    heroPlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_hero_detail, "field 'heroDetail' and method 'onClick'");
    target.heroDetail = Utils.castView(view, R.id.home_hero_detail, "field 'heroDetail'", TvPillButton.class);
    heroDetailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.home_hero_third, "field 'heroThird' and method 'onClick'");
    target.heroThird = Utils.castView(view, R.id.home_hero_third, "field 'heroThird'", TvPillButton.class);
    heroThirdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.heroDots = Utils.findRequiredViewAsType(source, R.id.home_hero_dots, "field 'heroDots'", ViewGroup.class);
    target.rowsScroll = Utils.findRequiredViewAsType(source, R.id.home_rows_scroll, "field 'rowsScroll'", HomeScrollView.class);
    target.pagesView = Utils.findRequiredViewAsType(source, R.id.home_pages, "field 'pagesView'", ViewGroup.class);
    target.rowsContainer = Utils.findRequiredViewAsType(source, R.id.home_rows, "field 'rowsContainer'", ViewGroup.class);
    target.tabMessage = Utils.findRequiredViewAsType(source, R.id.home_tab_message, "field 'tabMessage'", TextView.class);
  }

  /**
   * Valid only once per binding; a second call throws IllegalStateException.
   */
  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail at the check above.
    this.target = null;

    // Nulling the fields drops the activity's references to the bound view tree.
    target.rootView = null;
    target.backdrop = null;
    target.specialBg = null;
    target.specialIcon = null;
    target.themeBg = null;
    target.topBar = null;
    target.tabsScroll = null;
    target.tabBar = null;
    target.topButtons = null;
    target.searchTitle = null;
    target.historyTitle = null;
    target.settingTitle = null;
    target.timeTv = null;
    target.networkBadge = null;
    target.lastDayTv = null;
    target.tipsRl = null;
    target.noticeIcon = null;
    target.tipsFtv = null;
    target.macTv = null;
    target.heroBlock = null;
    target.heroPosterFrame = null;
    target.heroPoster = null;
    target.heroLabel = null;
    target.heroTitle = null;
    target.heroMeta = null;
    target.heroDesc = null;
    target.heroButtons = null;
    target.heroPlay = null;
    target.heroDetail = null;
    target.heroThird = null;
    target.heroDots = null;
    target.rowsScroll = null;
    target.pagesView = null;
    target.rowsContainer = null;
    target.tabMessage = null;

    // Each listener is an anonymous class that captures target, so removing it stops the views
    // from keeping the activity reachable before the references here are dropped.
    searchTitleView.setOnClickListener(null);
    searchTitleView = null;
    historyTitleView.setOnClickListener(null);
    historyTitleView = null;
    settingTitleView.setOnClickListener(null);
    settingTitleView = null;
    lastDayView.setOnClickListener(null);
    lastDayView = null;
    heroPosterFrameView.setOnClickListener(null);
    heroPosterFrameView = null;
    heroPlayView.setOnClickListener(null);
    heroPlayView = null;
    heroDetailView.setOnClickListener(null);
    heroDetailView = null;
    heroThirdView.setOnClickListener(null);
    heroThirdView = null;
  }
}
