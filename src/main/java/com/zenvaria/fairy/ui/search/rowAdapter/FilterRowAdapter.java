/*
 * Lists the filter groups, one FilterRowViewHolder row per GroupEntity, and holds the
 * FilterRowListener that those rows forward their options' events to.
 */
package com.zenvaria.fairy.ui.search.rowAdapter;

import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

import android.view.ViewGroup;

import android.support.annotation.Nullable;

import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;

/**
 * 电影分类
 */
public class FilterRowAdapter extends BaseRecyclerAdapter<GroupEntity> {
    /**
     * Implemented by the screen: onRowItemSelected carries the group title along with the option,
     * and onFilterChanged carries the row kind and its value.
     */
    public interface FilterRowListener {
        void onRowItemSelected(String rowTitle, MovieType entity);

        boolean onDownBoundary();

        void onLeftBoundary();

        void onFilterChanged(int type, int entity);
    }

    public FilterRowListener getListener() {
        return listener;
    }

    private FilterRowListener listener;


    public void setListener(FilterRowListener listener) {
        this.listener = listener;
    }


    @Nullable
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterRowViewHolder(parent, this);
    }
}
