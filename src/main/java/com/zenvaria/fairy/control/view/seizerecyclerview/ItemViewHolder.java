package com.zenvaria.fairy.control.view.seizerecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a BaseRecyclerAdapter row; remembers where it was last bound.
 */
public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

    private BindInfo bindInfo;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public BindInfo getBindInfo() {
        return bindInfo;
    }

    void bind(BindInfo info) {
        bindInfo = info;
        onBindViewHolder(this, info);
    }

    public abstract void onBindViewHolder(ItemViewHolder holder, BindInfo info);
}
