/*
 * Adapter for a list of MovieType menu entries; it creates a MenuViewHolder for each row. It holds
 * the listener and the position of the last selected entry, and the holders read and update that
 * position as focus moves.
 */
package com.zenvaria.fairy.ui.back.adapter;

import android.view.ViewGroup;

import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;

import android.support.annotation.Nullable;
import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;

public class MenuAdapter extends BaseRecyclerAdapter<MovieType> {
		MenuActionListener listener;
		/**
		 * -1 means nothing is selected yet, so the first row to gain focus, row 0 included,
		 * differs from it and raises onItemClick.
		 */
		private int selectedPosition = -1;
		
		public interface MenuActionListener{
			void onItemClick(MovieType menu);
			void onRightKey();
		}
		public int getSelectedPosition() {
			return selectedPosition;
		}

		public MenuActionListener getListener() {
			return listener;
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		public void setListener(MenuActionListener listener) {
			this.listener = listener;
		}
		
		@Nullable
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return new MenuViewHolder(viewGroup, this);
		}
}
