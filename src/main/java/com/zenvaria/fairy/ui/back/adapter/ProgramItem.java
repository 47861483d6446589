/*
 * Wraps a ReviewDemand object and adds a start time, a title and a day name; ChannelViewHolder
 * displays only the title.
 */
package com.zenvaria.fairy.ui.back.adapter;

import com.zenvaria.dal.http.response.ReviewDemandListResponse;

import android.support.annotation.NonNull;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemWrapper;

public class ProgramItem extends ItemWrapper<ReviewDemandListResponse.ReviewDemand> {
	private long timeStart; 
	private String title;
	private String WhatDay;
	
	public ProgramItem(@NonNull ReviewDemandListResponse.ReviewDemand obj) {
		// Only the wrapped object is passed up, so the start time stays 0 and the title and day
		// name stay null until their setters run.
		super(obj);
	}

	
	public long getStartTime() {
		return timeStart;
	}
	public String getTitle() {
		return title;
	}
	public String getDayName() {
		return WhatDay;
	}
	public void setStartTime(long timeStart) {
		this.timeStart = timeStart;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDayName(String dayName) {
		WhatDay = dayName;
	}
	
	
}
