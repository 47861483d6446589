/*
 * Draws one filter option and turns its clicks, focus changes and D-pad keys into calls on the
 * owning FilterAdapter's listener. A click moves the adapter's mark to this option and redraws the
 * row. A key press reports the option as the row's filter value without moving the mark. A key
 * press also sets keyPressed, which the next onFocusChange reads so that the option keeps the
 * tagged look while focus moves away; onFocusChange then clears it.
 */
package com.zenvaria.fairy.ui.search.adapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

/**
 * 电影分类
 */
public class FilterViewHolder extends ItemViewHolder implements View.OnKeyListener, View.OnClickListener, View.OnFocusChangeListener {
    private FilterAdapter adapter;
    private ZuiTextView titleView;
    private View tagView;

    /**
     * The holder is its own key, click and focus listener, so the handlers below act on the item
     * stored by the most recent bind.
     */
    public FilterViewHolder(ViewGroup parent, FilterAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_filter, parent, false));
        this.adapter = adapter;
        titleView = itemView.findViewById(R.id.tv);
        tagView = itemView.findViewById(R.id.tag);
        itemView.setOnKeyListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnFocusChangeListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder base, BindInfo info) {
        // position and item are cached because the handlers get no bind info; the tag shows only
        // when this index equals the adapter's selectedPosition.
        position = info.getPosition();
        MovieType item = adapter.getItem(info.getPosition());
        this.item = item;
        titleView.setText(item.getLocalizedName());
        if (adapter.getSelectedPosition() == info.getPosition()) {
            tagView.setVisibility(View.VISIBLE);
        } else {
            tagView.setVisibility(View.GONE);
        }
    }

    MovieType item;
    int position;
    boolean keyPressed;

    @Override
    public void onClick(View view) {
        // Only kind 0 also reports onFilterItemSelected. Every branch moves the mark to this
        // option and redraws all items through notifyDataChanged before reporting, so the
        // previously tagged option loses its tag.
        if (adapter.getListener() != null && adapter.getFilterType() == 0) {
            adapter.getListener().onFilterItemSelected(item);
            adapter.setSelectedPosition(position);
            adapter.notifyDataChanged();
            adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
        } else if (adapter.getFilterType() == 1) {
            adapter.setSelectedPosition(position);
            adapter.notifyDataChanged();
            adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
        } else if (adapter.getFilterType() == 2) {
            adapter.setSelectedPosition(position);
            adapter.notifyDataChanged();
            adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
        } else {
            adapter.setSelectedPosition(position);
            adapter.notifyDataChanged();
            // Kinds above 2 report the option's cnName as a number, for example a cnName of "12"
            // gives 12; a name that does not parse reports -1.
            try {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), Integer.parseInt(item.getCnName()));
            } catch (Throwable e) {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), -1);
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        XLog.info("zxh", "FilterViewHolder onFocusChange b:" + b + ",title:" + titleView.getText().toString());
        // Gaining focus on a kind-0 option reports it as the highlighted item, so moving over that
        // row is enough to report it.
        if (adapter.getListener() != null && b) {
            if (adapter.getFilterType() == 0) {
                adapter.getListener().onFilterItemSelected(item);
            }
        }
        // Starts from the idle look of grey text and no tag. If a key press just preceded the
        // focus change, the option gets white text, the tag and no background; otherwise the
        // background follows the focus flag b.
        titleView.setTextColor(0xffb3b3b3);
        tagView.setVisibility(View.GONE);
        if (keyPressed) {
            titleView.setTextColor(0xffffffff);
            titleView.setBackgroundResource(0);
            tagView.setVisibility(View.VISIBLE);
        } else {
            titleView.setBackgroundResource(b ? R.drawable.btn_foc : 0);
        }
        if (b) {
            titleView.setTextColor(0xffffffff);
        }
        // Cleared so that a later plain focus change does not reuse the key-press look.
        keyPressed = false;
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Up reports this option as the row's filter value but returns false, so focus still moves
        // and onFocusChange then shows the tag.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_UP) {
            keyPressed = true;
            XLog.info("zxh", "FilterViewHolder onKey KEYCODE_DPAD_UP");
            if (adapter.getFilterType() == 0) {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
            } else if (adapter.getFilterType() == 1) {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
            } else if (adapter.getFilterType() == 2) {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
            } else {
                try {
                    adapter.getListener().onFilterChanged(adapter.getFilterType(), Integer.parseInt(item.getCnName()));
                } catch (Throwable e) {
                    adapter.getListener().onFilterChanged(adapter.getFilterType(), -1);
                }
            }
        } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down first reports this option exactly as Up does, and then asks whether to leave
            // the panel.
            if (adapter.getFilterType() == 0) {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
            } else if (adapter.getFilterType() == 1) {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
            } else if (adapter.getFilterType() == 2) {
                adapter.getListener().onFilterChanged(adapter.getFilterType(), item.getId());
            } else {
                try {
                    adapter.getListener().onFilterChanged(adapter.getFilterType(), Integer.parseInt(item.getCnName()));
                } catch (Throwable e) {
                    adapter.getListener().onFilterChanged(adapter.getFilterType(), -1);
                }
            }
            // The listener decides whether Down is consumed; when it is, focus does not move, so
            // onFocusChange is called by hand to apply the key-press look.
            boolean consume = false;
            if (adapter.getListener() != null) {
                consume = adapter.getListener().onDownBoundary();
            }
            XLog.info("zxh", "FilterViewHolder onKey down :" + consume);
            keyPressed = true;
            if (consume) {
                onFocusChange(view, false);
            }
            return consume;
        } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left on the first option hands focus to the outer list through onLeftBoundary and
            // consumes the key; on other options, focus moves within the row.
            if (getBindInfo().getPosition() == 0) {
                keyPressed = true;
                if (adapter.getListener() != null) {
                    adapter.getListener().onLeftBoundary();
                }
                XLog.info("zxh", "FilterViewHolder onKey KEYCODE_DPAD_LEFT");
                return true;
            }
        }

        return false;
    }
}
