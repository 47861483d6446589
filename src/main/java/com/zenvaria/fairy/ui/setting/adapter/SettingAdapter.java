/*
 * A recycler adapter whose rows are icon-and-title items. Each row's view holder gets a reference
 * back to this adapter, so it can read its item and reach the click listener. Items are
 * serializable pairs of a drawable resource id and a title. The listener is a plain field with no
 * default and is set by callers.
 */
package com.zenvaria.fairy.ui.setting.adapter;

import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

import android.view.ViewGroup;

import android.support.annotation.Nullable;

import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;

import java.io.Serializable;

public class SettingAdapter extends BaseRecyclerAdapter<SettingAdapter.Item> {
    public OnItemClickListener getListener() {
        return listener;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    OnItemClickListener listener;
    @Override
    public @Nullable
    ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same holder. Passing this lets the holder look up items by
        // position and fetch the listener when a row is clicked.
        return new SettingViewHolder(parent,this);
    }

    public static class Item implements Serializable {
        private int res;
        private String title;

        public Item(int res, String title) {
            this.res = res;
            this.title = title;
        }

        public int getRes() {
            return res;
        }

        public String getTitle() {
            return title;
        }

        public void setRes(int res) {
            this.res = res;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Item item);
    }
}
