package com.zenvaria.fairy.control.view.seizerecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List of items with the holders that show them. AdapterUtils.wrap makes it a RecyclerView.Adapter;
 * the notify calls reach the RecyclerView through that wrapper.
 */
public abstract class BaseRecyclerAdapter<T> {

    private final List<T> items = new ArrayList<>();
    RecyclerView.Adapter<ItemViewHolder> wrapper;

    public abstract ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public List<T> getItems() {
        return items;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int getItemCount() {
        return items.size();
    }

    /** Replaces the items; the caller notifies. */
    public void setItems(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    public void addItems(List<T> list) {
        if (list != null) {
            items.addAll(list);
        }
    }

    public void notifyDataChanged() {
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    public void notifyItemChanged(int position) {
        if (wrapper != null) {
            wrapper.notifyItemChanged(position);
        }
    }
}
