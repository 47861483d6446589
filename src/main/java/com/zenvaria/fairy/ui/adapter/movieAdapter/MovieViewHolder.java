/*
 * Shows one MovieInfo as a poster tile with a title and optional score, tag, language and episode
 * labels, and forwards its click, long click, focus and key events to the adapter's MovieListener.
 * Binding first hides every label, then shows only those the item has data for, which matters
 * because holders are reused for other items. Focus changes run AnimationUtil.pulseScale, swap the
 * frame drawable between foc and nor, and switch the title's marquee state.
 */
package com.zenvaria.fairy.ui.adapter.movieAdapter;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.fairy.control.view.ZuiImageView;
import com.zenvaria.fairy.control.view.ZuiMarqueeTextView;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.fairy.util.AnimationUtil;
import com.zenvaria.support.gonzalez.layout.GonRelativeLayout;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

public class MovieViewHolder extends ItemViewHolder implements View.OnKeyListener, View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {

    private ZuiMarqueeTextView titleView;
    private ZuiImageView posterView;
    private View backgroundView;
    private GonTextView scoreTag;
    private GonTextView levelTag;
    private GonTextView endTag;
    private GonTextView newTag;
    private GonTextView languageTag;
    private GonRelativeLayout scoreBackground;
    private MovieAdapter adapter;
    MovieInfo item;

    public MovieViewHolder(ViewGroup parent, MovieAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_movie, parent, false));
        this.adapter = adapter;
        titleView = (ZuiMarqueeTextView) itemView.findViewById(R.id.adapter_movie_ftv);
        posterView = (ZuiImageView) itemView.findViewById(R.id.adapter_movie_fiv);
        backgroundView = itemView.findViewById(R.id.adapter_movie_bg_fiv);
        scoreTag = (GonTextView) itemView.findViewById(R.id.adapter_movie_score_tag);
        levelTag = (GonTextView) itemView.findViewById(R.id.adapter_movie_level_tag);
        endTag = (GonTextView) itemView.findViewById(R.id.adapter_movie_end_tag);
        newTag = (GonTextView) itemView.findViewById(R.id.adapter_movie_new_tag);
        languageTag = (GonTextView) itemView.findViewById(R.id.adapter_movie_language_tag);
        scoreBackground = (GonRelativeLayout) itemView.findViewById(R.id.adapter_movie_score_bg);
        itemView.setOnKeyListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnFocusChangeListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, BindInfo info) {
        item = adapter.getItem(info.getPosition());
        // All labels start hidden on each bind. Without this, a recycled holder would keep labels
        // from its previous item.
        scoreTag.setVisibility(View.GONE);
        levelTag.setVisibility(View.GONE);
        endTag.setVisibility(View.GONE);
        newTag.setVisibility(View.GONE);
        languageTag.setVisibility(View.GONE);
        scoreBackground.setVisibility(View.GONE);
        // Glide loads the logo URL into the poster with a 200 ms cross-fade.
        Glide.with(posterView.getContext()).load(item.getLogoUrl()).transition(DrawableTransitionOptions.withCrossFade(200)).into(posterView);
        titleView.setText(item.getLocalizedName());

        // A score of 0 or more is shown together with its backing panel; a negative score leaves
        // both hidden.
        if (item.getScore() >= 0) {
            scoreTag.setVisibility(View.VISIBLE);
            scoreBackground.setVisibility(View.VISIBLE);
            scoreTag.setText(item.getScore() + "");
        }
        if (!TextUtils.isEmpty(item.getTag4Name())) {
            newTag.setVisibility(View.VISIBLE);
            newTag.setText(item.getTag4Name());
        }
        if (!TextUtils.isEmpty(item.getPrimaryTag())) {
            levelTag.setVisibility(View.VISIBLE);
            levelTag.setText(item.getPrimaryTag());
        }
        // Language tags also turn on the score panel, so the panel shows when either a score or
        // tag names are present.
        if (!TextUtils.isEmpty(item.getTagNames())) {
            languageTag.setVisibility(View.VISIBLE);
            scoreBackground.setVisibility(View.VISIBLE);
            languageTag.setText(item.getTagNames());
        }
        // An ending value of 1 shows END and takes precedence. Otherwise a non-empty max selection
        // name shows as EP plus that name; for example, 12 gives EP12.
        if (item.getEnding() == 1) {
            endTag.setVisibility(View.VISIBLE);
            endTag.setText("END");
        } else if (!StringUtils.isEmpty(item.getMaxSelectionName())) {
            endTag.setVisibility(View.VISIBLE);
            endTag.setText("EP" + item.getMaxSelectionName());
        }
        XLog.info("devlog", "name:" + item.getLocalizedName() + ",end:" + item.getEnding() + ",vis:" + endTag.getVisibility());
        // The end label's top margin depends on the score panel: 328 when the panel is hidden, 285
        // when it is shown. This must run after every visibility choice above.
        if(scoreBackground.getVisibility() == View.GONE)
            endTag.setGonMarginTop(328);
        else
            endTag.setGonMarginTop(285);
    }

    @Override
    public void onClick(View view) {
        if (adapter.getListener() != null) {
            // The item is looked up again by bound position rather than taken from the cached
            // field.
            adapter.getListener().onItemClick(adapter.getItem(this.getBindInfo().getPosition()));
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        XLog.info("devlog", "XMovieViewHolder:" + hasFocus);
        // Focusable, selected and horizontal-scrolling states of the title all follow focus, so
        // its marquee behaviour is switched on and off with the tile.
        titleView.setFocusable(hasFocus);
        AnimationUtil.pulseScale(view, hasFocus);
        backgroundView.setBackgroundResource(hasFocus ? R.drawable.foc : R.drawable.nor);
        titleView.setSelected(hasFocus);
        titleView.setHorizontallyScrolling(hasFocus);
        if (adapter.getListener() != null) {
            if (hasFocus) {
                // Only gaining focus is reported, with the bound position as the second argument.
                adapter.getListener().onItemFocused(item, this.getBindInfo().getPosition());
            }
        }
    }

    @Override
    public boolean onKey(View view, int code, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // Positions 0 to 3 count as the first row, so pressing up there notifies the
                // listener. The method still returns false, leaving the key to normal focus
                // handling.
                if (this.getBindInfo().getPosition() < 4) {
                    if (adapter.getListener() != null) {
                        adapter.getListener().onFirstRowUp();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        if (adapter.getListener() != null) {
            adapter.getListener().onItemLongClick(this.getBindInfo().getPosition(), item);
        }
        // Returning true consumes the long press, so a click isn't also delivered for it.
        return true;
    }


}
