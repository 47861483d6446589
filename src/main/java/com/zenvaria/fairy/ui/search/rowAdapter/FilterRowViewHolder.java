/*
 * Shows one filter group as a title over a horizontal list of options, and builds a new
 * FilterAdapter for that list on every bind. It sits between the inner option holders and the
 * outer FilterRowAdapter. It implements FilterListener, adds the group title or row position where
 * needed, and passes each event to the outer listener.
 */
package com.zenvaria.fairy.ui.search.rowAdapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.fairy.control.view.seizerecyclerview.AdapterUtils;

import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.ZuiHorizontalRecyclerView;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.fairy.ui.search.adapter.FilterAdapter;
import com.newsunshine.turbo.R;

/**
 * 电影分类
 */
public class FilterRowViewHolder extends ItemViewHolder implements View.OnKeyListener, FilterAdapter.FilterListener {
    private FilterRowAdapter adapter;
    private ZuiTextView titleView;
    private ZuiHorizontalRecyclerView rowView;

    public FilterRowViewHolder(ViewGroup parent, FilterRowAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_filter_row, parent, false));
        this.adapter = adapter;
        titleView = itemView.findViewById(R.id.adapter_filter_row_title_tv);
        rowView = itemView.findViewById(R.id.rv);
        itemView.setOnKeyListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder base, BindInfo info) {
        GroupEntity item = adapter.getItem(info.getPosition());
        this.row = item;
        innerAdapter = new FilterAdapter();
        // The row's position becomes the filter kind, so row 0 reports channel ids, row 1 type
        // ids, row 2 area ids and later rows a parsed number; the new inner adapter also starts
        // with no option marked.
        innerAdapter.setFilterType(info.getPosition());
        innerAdapter.setItems(item.getList());
        innerAdapter.setListener(this);
        rowView.setAdapter(AdapterUtils.wrap(innerAdapter));
        innerAdapter.notifyDataChanged();
        titleView.setText(item.getTitle());
    }


    GroupEntity row;
    FilterAdapter innerAdapter;

    @Override
    public boolean onDownBoundary() {
        // Down leaves the panel only from the last row: there the outer listener is told, and
        // returning true makes the option consume the key. On earlier rows, false lets focus move
        // to the next row.
        if (getBindInfo().getPosition() == adapter.getItems().size() - 1) {
            if (adapter.getListener() != null) {
                adapter.getListener().onDownBoundary();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLeftBoundary() {
        if (adapter.getListener() != null) {
            adapter.getListener().onLeftBoundary();
        }
    }

    @Override
    public void onFilterChanged(int type, int entity) {
        adapter.getListener().onFilterChanged(type, entity);
    }

    @Override
    public void onFilterItemSelected(MovieType entity) {
        if (adapter.getListener() != null) {
            adapter.getListener().onRowItemSelected(row.getTitle(), entity);
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_UP) {
            // Up on the first row is consumed so that focus cannot leave the top of the panel;
            // every other key returns false.
            if (getBindInfo().getPosition() < 1) {
                return true;
            }
        } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (getBindInfo().getPosition() == adapter.getItems().size() - 1) {
                return false;
            }
        }

        return false;
    }

}
