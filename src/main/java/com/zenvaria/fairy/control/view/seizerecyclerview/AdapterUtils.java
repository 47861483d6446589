package com.zenvaria.fairy.control.view.seizerecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Turns a BaseRecyclerAdapter into the RecyclerView.Adapter that a RecyclerView takes.
 */
public final class AdapterUtils {

    private AdapterUtils() {
    }

    public static <T> RecyclerView.Adapter<ItemViewHolder> wrap(final BaseRecyclerAdapter<T> adapter) {
        RecyclerView.Adapter<ItemViewHolder> wrapper = new RecyclerView.Adapter<ItemViewHolder>() {
            @Override
            public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return adapter.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(ItemViewHolder holder, int position) {
                holder.bind(new BindInfo(position));
            }

            @Override
            public int getItemCount() {
                return adapter.getItemCount();
            }
        };
        adapter.wrapper = wrapper;
        return wrapper;
    }
}
