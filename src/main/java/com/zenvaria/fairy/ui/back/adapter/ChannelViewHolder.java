/*
 * Builds and drives one row of the channel list. The constructor inflates the row layout and
 * registers this holder as the key, click and focus listener of the row view. onBindViewHolder
 * takes the ProgramItem at the bound position from the adapter and shows its title. Clicks and
 * left or right key presses go to the adapter's ChannelActionListener, which is looked up on every
 * event, so a listener set after the holder was created still applies.
 */
package com.zenvaria.fairy.ui.back.adapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.fairy.util.AnimationUtil;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

public class ChannelViewHolder extends ItemViewHolder implements View.OnKeyListener, View.OnClickListener ,View.OnFocusChangeListener{

	/**
	 * This is set in onBindViewHolder, and onClick passes it on as-is.
	 */
	ProgramItem item;
    private ChannelListAdapter channelAdapter;
    private GonTextView titleView;

    public ChannelViewHolder(ViewGroup parent, ChannelListAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_adapter_back_item,parent,false));
        channelAdapter = adapter;
        titleView = (GonTextView) itemView.findViewById(R.id.tv);
        itemView.setOnKeyListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnFocusChangeListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemVh, BindInfo info) {
        // item is replaced on every bind, so a recycled holder reports the row it shows now, not
        // the one it first showed.
        item = channelAdapter.getItem(info.getPosition());
        titleView.setText(item.getTitle());
    }

	@Override
	public void onClick(View v) {
		// With no listener set, a click does nothing.
		if(channelAdapter.getListener()!=null){
			channelAdapter.getListener().onItemClick(item);
		}
	}

	@Override
	public void onFocusChange(View view, boolean b) {
		// b is true when the row gains focus and false when it loses it, and the scale follows
		// that state.
		AnimationUtil.pulseScale(view,b);
	}
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP){
    		// On the first row the up press is consumed, so the framework does not move focus
    		// above it. On other rows the code falls through to return false, and the default
    		// focus search moves up.
    		if(getBindInfo().getPosition()==0){
    			return true;
    		}
    	}else if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			if(channelAdapter.getListener()!=null){
				channelAdapter.getListener().onRightKey();
			}
			// Right is consumed whether or not a listener exists, so the framework never moves
			// focus sideways from the row on its own.
			return true;
		}else if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			if(channelAdapter.getListener()!=null){
				channelAdapter.getListener().onLeftKey();
			}
			return true;
		}
		// Key-up events, and key-down events for any other key, return false and get the default
		// handling.
		return false;
    }
}
