/*
 * Renders one menu row and turns its key, click and focus events into MenuListener calls while
 * keeping the adapter's selectedIndex in step. Binding sets the title, shows an icon only for the
 * filter or search entries, and highlights the row whose position equals selectedIndex. Focus and
 * click both move selectedIndex to this row. A right-key press sets rightKeyPressed so that the
 * next focus change keeps the highlight.
 */
package com.zenvaria.fairy.ui.adapter.menuAdapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.ZuiImageView;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

public class MenuViewHolder extends ItemViewHolder implements View.OnKeyListener, View.OnClickListener, View.OnFocusChangeListener {

    private MenuAdapter adapter;
    private ZuiTextView titleView;
    private ZuiImageView iconView;
    private boolean rightKeyPressed;
    MovieType item;

    public MenuViewHolder(ViewGroup parent, MenuAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_menu, parent, false));
        this.adapter = adapter;
        titleView = (ZuiTextView) itemView.findViewById(R.id.adapter_menu_ftv);
        iconView = (ZuiImageView) itemView.findViewById(R.id.adapter_menu_foc_fv);
        itemView.setOnKeyListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnFocusChangeListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, BindInfo info) {
        item = adapter.getItem(info.getPosition());
        titleView.setText(item.getLocalizedName());
        iconView.setVisibility(View.GONE);
        // The icon is chosen by comparing the shown title with the localized filter and search
        // strings, so a row whose name matches neither keeps the icon hidden.
        if (titleView.getContext().getString(R.string.filter).equals(titleView.getText().toString())) {
            iconView.setBackgroundResource(R.drawable.icon_filter);
            iconView.setVisibility(View.VISIBLE);
        } else if (titleView.getContext().getString(R.string.search).equals(titleView.getText().toString())) {
            iconView.setBackgroundResource(R.drawable.icon_filter_search_white);
            iconView.setVisibility(View.VISIBLE);
        }

        // The background comes from the shared selection, not from focus, so a recycled holder is
        // always set or cleared here.
        if (adapter.getSelectedIndex() == this.getBindInfo().getPosition()) {
            titleView.setBackgroundResource(R.drawable.btn_type_foc);
        } else {
            titleView.setBackgroundResource(0);
        }
    }

    @Override
    public void onClick(View view) {
        if (adapter.getListener() != null) {
            adapter.getListener().onItemSelected(item);
            // The previous row is refreshed before selectedIndex changes; the new row is then
            // refreshed so its rebind draws the highlight.
            int pre = adapter.getSelectedIndex();
            adapter.notifyItemChanged(pre);
            adapter.setSelectedIndex(this.getBindInfo().getPosition());
            adapter.notifyItemChanged(adapter.getSelectedIndex());
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        XLog.info("devlog", "MovieTypeViewHolder hasFocus:" + hasFocus + ",flag:" + rightKeyPressed);
        if (adapter.getListener() != null) {
            if (hasFocus) {
                // onItemFocused fires only when focus lands on a row other than the selected one,
                // so refocusing the selected row reports nothing.
                if (adapter.getSelectedIndex() != this.getBindInfo().getPosition()) {
                    adapter.getListener().onItemFocused(item);
                }
                adapter.setSelectedIndex(this.getBindInfo().getPosition());
            }
        }
        // After a right-key press the row keeps its highlight even while losing focus; otherwise
        // the highlight follows hasFocus.
        if (rightKeyPressed) {
            titleView.setBackgroundResource(R.drawable.btn_type_foc);
        } else {
            titleView.setBackgroundResource(hasFocus ? R.drawable.btn_type_foc : 0);
        }
        // Clearing here makes the flag apply to a single focus change only.
        rightKeyPressed = false;
    }

    @Override
    public boolean onKey(View view, int code, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the right key so the view's own focus search doesn't run.
            // The boolean from onRightKey is ignored, and other keys fall through unhandled.
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                rightKeyPressed = true;
                if (adapter.getListener() != null) {
                    adapter.getListener().onRightKey();
                }
                return true;
            }
        }
        return false;
    }
}
