/*
 * Inflates one settings row, shows the icon and title of the item at its bound position, sends
 * clicks to the adapter's listener and frames the icon while the row has focus. The bound item is
 * kept in a field, so a click reports whichever item was last bound to this holder.
 */
package com.zenvaria.fairy.ui.setting.adapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.support.gonzalez.view.GonImageView;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

public class SettingViewHolder extends ItemViewHolder implements View.OnKeyListener, View.OnClickListener, View.OnFocusChangeListener {
    private SettingAdapter adapter;
    private GonImageView iconView;
    private GonTextView titleView;
    SettingAdapter.Item item;

    public SettingViewHolder(ViewGroup parent, SettingAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_adapter_setting, parent, false));
        this.adapter = adapter;
        this.iconView = itemView.findViewById(R.id.iv);

        this.titleView = itemView.findViewById(R.id.tv);

        // The holder registers itself for key, click and focus events on the whole row, not on the
        // icon or title alone.
        itemView.setOnKeyListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnFocusChangeListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, BindInfo bindInfo) {
        item = adapter.getItem(bindInfo.getPosition());
        iconView.setImageResource(item.getRes());
        titleView.setText(item.getTitle());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Returning false leaves every key to the view's default handling, so focus moves and
        // click keys still work.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The listener is read from the adapter at click time, so a listener set after binding is
        // still used.
        adapter.getListener().onItemClick(item);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A background resource of 0 clears the drawable, so the focus frame shows only while the
        // row is focused.
        iconView.setBackgroundResource(hasFocus ? R.drawable.btn_foc : 0);
    }
}
