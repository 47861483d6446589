/*
 * Renders one row of the live column list and turns focus, clicks and right-key presses into
 * selection changes kept in the shared ColumnsAdapter. Binding fills the title and a count badge,
 * then refreshStyle compares the row's position with the adapter's selectIndex to draw it as
 * selected or not. Clicking or focusing a row notifies the adapter's ColumnSelectListener and
 * moves selectIndex to this row. Both the old and the new row are then refreshed, deferred to a
 * posted Runnable while the RecyclerView is computing layout.
 */
package com.zenvaria.fairy.ui.live.columnsAdapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.bll.rxevents.VisibilityEvent;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.fairy.ui.live.LiveDrawables;
import com.zenvaria.fairy.ui.live.LiveSportsHelper;
import com.zenvaria.support.rxbus.RxBus;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

public class ColumnViewHolder extends ItemViewHolder implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {

    private ZuiTextView titleView;
    View backgroundView;
    View selectTagView;
    ColumnEntity item;
    TextView countView;
    /**
     * True while countView has the sports colour; holders are reused, so the next non-sports bind
     * uses this flag to restore the default colour once.
     */
    private boolean highlighted;
    private ColumnsAdapter adapter;

    public ColumnViewHolder(ViewGroup parent, ColumnsAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_colums, parent, false));

        this.adapter = adapter;
        titleView = (ZuiTextView) itemView.findViewById(R.id.adapter_columns_ftv);
        backgroundView = itemView.findViewById(R.id.adapter_columns_bg);
        selectTagView = itemView.findViewById(R.id.adapter_columns_select_tag);
        countView = (TextView) itemView.findViewById(R.id.adapter_columns_count);
        itemView.setBackgroundDrawable(LiveDrawables.createFocusInsetDrawable(14, 4));
        backgroundView.setBackgroundDrawable(LiveDrawables.createInsetRoundDrawable(0x33FFFFFF, 14, 4));
        countView.setTextColor(LiveDrawables.createColorStateListWithDefault(0x80FFFFFF));

        itemView.setOnFocusChangeListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnKeyListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, BindInfo bindInfo) {
        ColumnEntity columnEntity = adapter.getItem(bindInfo.getPosition());
        item = columnEntity;
        titleView.setText(columnEntity.getLocalizedName());

        // The count is -1, shown as empty text, for the column with id -1 or one with no tree
        // list; otherwise it is the list size, so 5 entries show "5".
        int count = columnEntity.getId() == -1 ? -1
                : columnEntity.getTreeList() == null ? -1 : columnEntity.getTreeList().size();
        if (LiveSportsHelper.isSportsChannel(columnEntity.getId())) {
            int pending = LiveSportsHelper.countLive(columnEntity);
            // Sports columns show the live count instead, so 3 gives "● 3"; zero or less leaves
            // the badge empty.
            countView.setText(pending > 0 ? "● " + pending : "");
            countView.setTextColor(LiveDrawables.createColorStateListWithDefault(0xFFFF6B6B));
            highlighted = true;
        } else {
            countView.setText(count >= 0 ? String.valueOf(count) : "");
            if (highlighted) {
                highlighted = false;
                countView.setTextColor(LiveDrawables.createColorStateListWithDefault(0x80FFFFFF));
            }
        }
        refreshStyle();
    }



    public void refreshStyle() {
        boolean selected = getBindInfo() != null && getBindInfo().getPosition() == adapter.getSelectIndex();
        // The background shows only on the selected row while that row lacks focus; onFocusChange
        // calls this on focus loss so it reappears.
        backgroundView.setVisibility(selected && !itemView.hasFocus() ? View.VISIBLE : View.GONE);
        titleView.setTextColor(LiveDrawables.createColorStateList(selected ? 0xFFFFFFFF : 0xBFFFFFFF));
        titleView.getPaint().setFakeBoldText(selected);
        titleView.invalidate();
    }

    @Override
    public void onClick(View v) {
            // With no select listener a click changes nothing. The listener is told before
            // selectIndex moves, so getSelectIndex still returns the old row during the callback.
            if (adapter.getSelectListener() != null) {
                adapter.getSelectListener().onColumnSelected(adapter.getItem(getBindInfo().getPosition()), getBindInfo().getPosition());
            }else {
                return;
            }

        // Captured before setSelectIndex so the old row can be refreshed and lose its selected
        // style; the posted Runnable uses this copy.
        final int previous = adapter.getSelectIndex();

        adapter.setSelectIndex(getBindInfo().getPosition());
        // 正在计算布局时不能直接刷新，延后到下一帧
        if (adapter.getRecyclerView().isComputingLayout()) {
            adapter.getRecyclerView().post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(previous);
                    adapter.notifyItemChanged(getBindInfo().getPosition());
                }
            });
        } else {
            adapter.notifyItemChanged(previous);
            adapter.notifyItemChanged(getBindInfo().getPosition());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
            // Focusing a row other than the selected one reports it to the listener at once, so
            // moving focus selects columns without a click.
            if (hasFocus&&adapter.getSelectListener()!=null){
                if (getBindInfo().getPosition() != adapter.getSelectIndex()) {
                    adapter.setLoadingIndex(getBindInfo().getPosition());

                    XLog.error("dev", "onColumnsItemClick" + "：" + getBindInfo().getPosition() + "seizeAdapter.getLoadingIndex() " + adapter.getLoadingIndex());
                    if (adapter.getLoadingIndex() == getBindInfo().getPosition()) {
                        adapter.getSelectListener().onColumnSelected(adapter.getItem(getBindInfo().getPosition()),getBindInfo().getPosition());
                    }
                }
            }

            final int previous = adapter.getSelectIndex();
        XLog.info("dev","ColumnsSeizeAdapter setSelectIndex :"+"111111");
            // Losing focus only restyles this row. Gaining focus moves the selection here even
            // without a listener, then refreshes the previous and current rows as onClick does.
            if (!hasFocus) {
                refreshStyle();
            } else {
                adapter.setSelectIndex(getBindInfo().getPosition());
                if (adapter.getRecyclerView().isComputingLayout()) {
                    adapter.getRecyclerView().post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(previous);
                            adapter.notifyItemChanged(getBindInfo().getPosition());
                        }
                    });
                } else {
                    adapter.notifyItemChanged(previous);
                    adapter.notifyItemChanged(getBindInfo().getPosition());
                }
            }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        RxBus.getInstance().post(new VisibilityEvent());

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                XLog.info("dev","ColumnsSeizeAdapter setSelectIndex :"+"22222");
                // Right key-down only stores the index and refreshes no rows; returning false
                // leaves the key to normal handling, such as focus movement.
                adapter.setSelectIndex(getBindInfo().getPosition());
            }
        }
        return false;
    }

}
