/*
 * Holds one row of MovieType filter options together with the state that its FilterViewHolder
 * items share: the listener they report to, the index of the marked option and the filter kind.
 * Each item holder gets this adapter and reads and writes that state through the getters and
 * setters.
 */
package com.zenvaria.fairy.ui.search.adapter;

import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

import android.view.ViewGroup;

import android.support.annotation.Nullable;

import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;

/**
 * 电影分类
 */
public class FilterAdapter extends BaseRecyclerAdapter<MovieType> {

    public FilterListener getListener() {
        return listener;
    }

    private FilterListener listener;
    /**
     * Index of the option whose tag is shown; -1 marks none, so a freshly created adapter shows no
     * tag.
     */
    int selectedPosition = -1;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Filter kind, set by the row holder to the row's index: kinds 0 to 2 report an item id, and
     * any higher kind reports the item's cnName parsed as a number.
     */
    int filterType;

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public interface FilterListener {
        void onFilterItemSelected(MovieType entity);

        boolean onDownBoundary();

        void onLeftBoundary();

        void onFilterChanged(int type, int entity);
    }

    @Nullable
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(parent, this);
    }
}
