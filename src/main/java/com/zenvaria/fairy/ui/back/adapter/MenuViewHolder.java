/*
 * Drives one menu row. Binding shows the localized name of the MovieType at that position. Gaining
 * focus selects the row through the adapter's listener. A right press hands control to the
 * listener and leaves the row drawn as focused. The selection lives in the adapter's shared
 * selectedPosition, so moving focus back onto the row that is already selected does not raise
 * onItemClick again.
 */
package com.zenvaria.fairy.ui.back.adapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.support.gonzalez.view.GonImageView;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.newsunshine.turbo.R;

public class MenuViewHolder extends ItemViewHolder implements View.OnKeyListener, View.OnClickListener ,View.OnFocusChangeListener{

	MovieType menu;
    private MenuAdapter adapter;
    private GonTextView titleView;
    private GonImageView iconView;
	/**
	 * Set by a right press and read by the next focus change, which keeps the focused background
	 * when this flag is set.
	 */
	private boolean rightKeyPressed;

    public MenuViewHolder(ViewGroup parent, MenuAdapter adapter) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_adapter_back_menu,parent,false));
        this.adapter = adapter;
        titleView = (GonTextView) itemView.findViewById(R.id.tv);
        iconView = (GonImageView) itemView.findViewById(R.id.iv);
        itemView.setOnKeyListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnFocusChangeListener(this);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemVh, BindInfo info) {
        menu = adapter.getItem(info.getPosition());
        titleView.setText(menu.getLocalizedName());
    }

	@Override
	public void onClick(View v) {
		adapter.getListener().onItemClick(menu);
	}

	@Override
	public void onFocusChange(View view, boolean b) {
		if(adapter.getListener()!=null && b){
			// Example: with selectedPosition 2, focusing row 2 again skips the callback, while
			// focusing row 3 calls onItemClick and stores 3.
			if(adapter.getSelectedPosition()!=getBindInfo().getPosition()) {
				adapter.getListener().onItemClick(menu);
			}
			adapter.setSelectedPosition(getBindInfo().getPosition());
		}

		// Keep the selected background when focus moved away with the right key.
		if(rightKeyPressed){
			titleView.setBackgroundResource(R.drawable.btn_type_foc);
		}else{
			titleView.setBackgroundResource(b?R.drawable.btn_type_foc:0);
		}
		// Cleared after every focus change, so only the first focus change after a right press
		// keeps the background.
		rightKeyPressed = false;
	}
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP){
    		// Up on row 0 is consumed, so focus stays on the top menu entry.
    		if(getBindInfo().getPosition()==0){
    			return true;
    		}
    	}else if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			// Set before the listener runs, because the listener may move focus and trigger
			// onFocusChange, which reads this flag.
			rightKeyPressed = true;
			if(adapter.getListener()!=null){
				adapter.getListener().onRightKey();
			}
			return true;
		}
		return false;
    }
}
