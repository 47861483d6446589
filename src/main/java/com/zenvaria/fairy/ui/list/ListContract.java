/*
 * Declares the two sides of the category list screen. The presenter takes load requests by
 * category id or filter ids and page number, and loadFilters returns its groups directly. Results
 * reach the viewer through callbacks for a loaded page, a finished load, a failure and the
 * category list.
 */
package com.zenvaria.fairy.ui.list;

import android.content.Context;

import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;

import com.zenvaria.support.mvp.presenter.IPresenter;

public class ListContract {
	interface ListViewer extends MvpViewer {
		
		void showLoadFailed();
		
		void onItemsLoaded(int page, MovieListPage result, boolean hasMore);
		
		void onFilterGroupsLoaded(List<MovieType> typeList);
		
		void onLoadFinished(int page, boolean reachedEnd);
	}
	interface ListPresenter extends IPresenter {
		
		List<GroupEntity> loadFilters(Context context, int channelId);
		void loadInitial(Context context, int channelId);
		
		void loadPage(int typeId, int pageIndex);
		void loadFiltered(int channelId, int typeId, int areaId, int yearId, int pageIndex);
	}
}
