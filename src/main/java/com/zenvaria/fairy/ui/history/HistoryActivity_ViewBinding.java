/*
 * ButterKnife binding that assigns HistoryActivity's view fields by id. The one-argument
 * constructor searches the activity's decor view; the two-argument one searches any root it is
 * given. findRequiredViewAsType and findRequiredView throw an exception naming the field when an
 * id is missing or has the wrong type, so a layout lacking any of these ids fails at bind time.
 * unbind nulls every field and clears the target. A second unbind throws IllegalStateException, so
 * the fields must not be used after it.
 */
package com.zenvaria.fairy.ui.history;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenvaria.fairy.ui.main.widget.HomeTabBar;
import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.newsunshine.turbo.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

public class HistoryActivity_ViewBinding implements Unbinder {
  private HistoryActivity target;

  @UiThread
  public HistoryActivity_ViewBinding(HistoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HistoryActivity_ViewBinding(HistoryActivity target, View source) {
    this.target = target;

    target.tabBar = Utils.findRequiredViewAsType(source, R.id.history_tab_bar, "field 'tabBar'", HomeTabBar.class);
    target.countTv = Utils.findRequiredViewAsType(source, R.id.history_count_tv, "field 'countTv'", TextView.class);
    target.hintTv = Utils.findRequiredViewAsType(source, R.id.history_hint_tv, "field 'hintTv'", TextView.class);
    target.clearBtn = Utils.findRequiredViewAsType(source, R.id.history_clear_btn, "field 'clearBtn'", TvPillButton.class);
    target.grid = Utils.findRequiredViewAsType(source, R.id.history_grid, "field 'grid'", FocusRowRecyclerView.class);
    target.emptyTv = Utils.findRequiredViewAsType(source, R.id.history_empty_tv, "field 'emptyTv'", TextView.class);
    // loadingView needs no type check because the field is declared as a plain View.
    target.loadingView = Utils.findRequiredView(source, R.id.history_loading, "field 'loadingView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.tabBar = null;
    target.countTv = null;
    target.hintTv = null;
    target.clearBtn = null;
    target.grid = null;
    target.emptyTv = null;
    target.loadingView = null;
  }
}
