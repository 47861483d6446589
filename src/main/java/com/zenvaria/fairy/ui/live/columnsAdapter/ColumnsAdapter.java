/*
 * Adapter for the live column list that owns the selection state its ColumnViewHolder rows read
 * and write. selectIndex marks the chosen row and loadingIndex the row last reported on focus,
 * both -1 for none. It keeps the RecyclerView so holders can check isComputingLayout before
 * notifying items.
 */
package com.zenvaria.fairy.ui.live.columnsAdapter;

import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.support.xlog.XLog;

public class ColumnsAdapter extends BaseRecyclerAdapter<ColumnEntity> {

    public int selectIndex = -1;

    public int loadingIndex = -1;
    private ColumnSelectListener columnSelectListener;
    RecyclerView recyclerView;

    public ColumnsAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public int getLoadingIndex() {
        return loadingIndex;
    }

    public ColumnSelectListener getSelectListener() {
        return columnSelectListener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setLoadingIndex(int i){
        this.loadingIndex = i;
    }

    public void setSelectListener(ColumnSelectListener columnSelectListener) {
        this.columnSelectListener = columnSelectListener;
    }

    /**
     * Only stores the index; callers must call notifyItemChanged on the old and new rows for their
     * styles to update.
     */
    public void setSelectIndex(int index) {
        XLog.info("dev","ColumnsSeizeAdapter setSelectIndex :"+index);
        this.selectIndex = index;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColumnViewHolder(parent, this);
    }

    public interface ColumnSelectListener {

        void onColumnSelected(ColumnEntity item, int position);

    }
}
