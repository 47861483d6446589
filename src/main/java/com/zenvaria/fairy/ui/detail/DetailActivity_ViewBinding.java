/*
 * Wires up a DetailActivity's detail screen. It finds each required view in the given source view,
 * casts it to its field type and assigns it. Clicks on the description, more, play, collect and
 * feedback views all go to the activity's single onClick. unbind must be called once, on the UI
 * thread, to clear every field and listener, so the views no longer hold the activity.
 */
package com.zenvaria.fairy.ui.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.newsunshine.turbo.R;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;

public class DetailActivity_ViewBinding implements Unbinder {
    /**
     * Non-null between construction and unbind; unbind uses it as its already-cleared flag.
     */
    private DetailActivity target;
    /**
     * The clickable views are kept here only so unbind can remove their listeners after the
     * activity fields are nulled.
     */
    private View descView;
    private View moreView;
    private View playView;
    private View collectView;
    private View feedbackView;

    @UiThread
    public DetailActivity_ViewBinding(DetailActivity target) {
        // Uses the window's decor view as the search root, so this must run after setContentView
        // or every required lookup fails.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DetailActivity_ViewBinding(DetailActivity target, View source) {
        this.target = target;

        // findRequiredView throws if no view has the id; the quoted field text is what appears in
        // that error.
        target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.detail_scroll, "field 'scrollView'", ScrollView.class);
        target.bgIv = Utils.findRequiredViewAsType(source, R.id.detail_bg, "field 'bgIv'", ImageView.class);
        target.infoView = Utils.findRequiredView(source, R.id.detail_info, "field 'infoView'");
        target.posterFrame = Utils.findRequiredView(source, R.id.detail_poster_frame, "field 'posterFrame'");
        target.coverIv = Utils.findRequiredViewAsType(source, R.id.activity_detail_cover_iv, "field 'coverIv'", ImageView.class);
        target.titleTv = Utils.findRequiredViewAsType(source, R.id.activity_detail_title_tv, "field 'titleTv'", TextView.class);
        target.chipsLayout = Utils.findRequiredViewAsType(source, R.id.detail_chips, "field 'chipsLayout'", ViewGroup.class);
        target.directorTv = Utils.findRequiredViewAsType(source, R.id.activity_detail_director_tv, "field 'directorTv'", TextView.class);
        target.actorTv = Utils.findRequiredViewAsType(source, R.id.activity_detail_actor_tv, "field 'actorTv'", TextView.class);
        View view;
        // A view that needs both a field and a click handler is looked up once, then castView
        // checks its type; the same View is kept for unbind.
        view = Utils.findRequiredView(source, R.id.activity_detail_desc_tv, "field 'descTv' and method 'onClick'");
        target.descTv = Utils.castView(view, R.id.activity_detail_desc_tv, "field 'descTv'", TextView.class);
        descView = view;
        // DebouncingOnClickListener drops further clicks until the current one has been handled,
        // so a double press runs onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // All five listeners call the same target.onClick with the clicked view, so the
                // activity has to tell them apart by the view's id.
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.detail_more_tv, "field 'moreTv' and method 'onClick'");
        target.moreTv = Utils.castView(view, R.id.detail_more_tv, "field 'moreTv'", TextView.class);
        moreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.buttonsLayout = Utils.findRequiredViewAsType(source, R.id.detail_buttons, "field 'buttonsLayout'", ViewGroup.class);
        // playRl, collectTv and feedbackTv are cast to TvPillButton; a layout that uses another
        // view class for these ids fails here.
        view = Utils.findRequiredView(source, R.id.activity_detail_play_rl, "field 'playRl' and method 'onClick'");
        target.playRl = Utils.castView(view, R.id.activity_detail_play_rl, "field 'playRl'", TvPillButton.class);
        playView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_detail_collect_tv, "field 'collectTv' and method 'onClick'");
        target.collectTv = Utils.castView(view, R.id.activity_detail_collect_tv, "field 'collectTv'", TvPillButton.class);
        collectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.activity_detail_feedback_tv, "field 'feedbackTv' and method 'onClick'");
        target.feedbackTv = Utils.castView(view, R.id.activity_detail_feedback_tv, "field 'feedbackTv'", TvPillButton.class);
        feedbackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        // The remaining views are plain lookups with no listener, so unbind only nulls their
        // fields.
        target.episodesBlock = Utils.findRequiredView(source, R.id.detail_episodes_block, "field 'episodesBlock'");
        target.episodesInfoTv = Utils.findRequiredViewAsType(source, R.id.detail_episodes_info, "field 'episodesInfoTv'", TextView.class);
        target.rangeScroll = Utils.findRequiredView(source, R.id.detail_range_scroll, "field 'rangeScroll'");
        target.rangeTabs = Utils.findRequiredViewAsType(source, R.id.detail_range_tabs, "field 'rangeTabs'", ViewGroup.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv, "field 'recyclerView'", FocusRowRecyclerView.class);
        target.loadView = Utils.findRequiredView(source, R.id.lv, "field 'loadView'");
        target.relatedBlock = Utils.findRequiredView(source, R.id.detail_related_row, "field 'relatedBlock'");
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second call finds target null and throws instead of clearing again.
        DetailActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.rootView = null;
        target.scrollView = null;
        target.bgIv = null;
        target.infoView = null;
        target.posterFrame = null;
        target.coverIv = null;
        target.titleTv = null;
        target.chipsLayout = null;
        target.directorTv = null;
        target.actorTv = null;
        target.descTv = null;
        target.moreTv = null;
        target.buttonsLayout = null;
        target.playRl = null;
        target.collectTv = null;
        target.feedbackTv = null;
        target.episodesBlock = null;
        target.episodesInfoTv = null;
        target.rangeScroll = null;
        target.rangeTabs = null;
        target.recyclerView = null;
        target.loadView = null;
        target.relatedBlock = null;

        // Listeners are removed after the fields are cleared. Each anonymous listener holds the
        // activity, so leaving them set would keep it reachable from its views.
        descView.setOnClickListener(null);
        descView = null;
        moreView.setOnClickListener(null);
        moreView = null;
        playView.setOnClickListener(null);
        playView = null;
        collectView.setOnClickListener(null);
        collectView = null;
        feedbackView.setOnClickListener(null);
        feedbackView = null;
    }
}
