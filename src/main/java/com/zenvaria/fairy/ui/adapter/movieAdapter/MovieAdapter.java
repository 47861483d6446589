/*
 * Holds MovieInfo items for the poster grid and creates a MovieViewHolder for every view type. It
 * keeps the MovieListener those holders call for click, long click, focus and up-key-on-first-row
 * events.
 */
package com.zenvaria.fairy.ui.adapter.movieAdapter;

import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

import android.view.ViewGroup;

import android.support.annotation.Nullable;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;

public class MovieAdapter extends BaseRecyclerAdapter<MovieInfo> {


    public MovieListener getListener() {
        return this.listener;
    }

    public void setListener(MovieListener listener) {
        this.listener = listener;
    }

    private MovieListener listener;

    @Nullable
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return new MovieViewHolder(viewGroup, this);
    }

    public interface MovieListener {
        void onItemClick(MovieInfo info);
        void onItemLongClick(int position, MovieInfo info);

        void onFirstRowUp();

        /**
         * The int passed here is the focused row's adapter position.
         */
        void onItemFocused(MovieInfo movieInfo, int type);
    }
}
