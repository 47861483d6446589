/*
 * Binds a list of MovieType entries to menu rows and creates a MenuViewHolder for every view type.
 * The adapter holds the state its rows share: those holders read and write selectedIndex and call
 * the MenuListener set here.
 */
package com.zenvaria.fairy.ui.adapter.menuAdapter;

import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

import android.view.ViewGroup;

import android.support.annotation.Nullable;

import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;

/**
 * 菜单适配器
 */
public class MenuAdapter extends BaseRecyclerAdapter<MovieType> {

    /**
     * Position of the highlighted row. -1 means none, so no bound row matches it until a row is
     * clicked or focused.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public MenuListener getListener() {
        return this.listener;
    }

    private MenuListener listener;

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    @Override
    public @Nullable
    ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuViewHolder(parent, this);
    }

    /**
     * Callbacks fired by MenuViewHolder: focus moving to a new row, a click, and a right-key
     * press.
     */
    public interface MenuListener {
        void onItemFocused(MovieType movieType);

        void onItemSelected(MovieType item);

        boolean onRightKey();
    }
}
