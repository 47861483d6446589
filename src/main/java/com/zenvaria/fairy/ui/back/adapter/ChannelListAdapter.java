/*
 * Provides the list adapter for ProgramItem rows and creates a ChannelViewHolder for each one.
 * Each holder gets a reference back to this adapter, which it uses to read items and to reach the
 * listener set here.
 */
package com.zenvaria.fairy.ui.back.adapter;

import android.view.ViewGroup;

import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;

import android.support.annotation.Nullable;
import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

public class ChannelListAdapter extends BaseRecyclerAdapter<ProgramItem> {
	ChannelActionListener listener;
	
	/**
	 * These are the callbacks ChannelViewHolder raises for a row click and for left or right D-pad
	 * presses.
	 */
	public interface ChannelActionListener{
		void onItemClick(ProgramItem program);
		void onLeftKey();
		void onRightKey();
	}

	public ChannelActionListener getListener() {
		return listener;
	}

	public void setListener(ChannelActionListener listener) {
		this.listener = listener;
	}
	
	@Nullable
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new ChannelViewHolder(viewGroup, this);
	}

}
