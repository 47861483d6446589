package com.zenvaria.support.mvp.presenter;

import com.zenvaria.support.mvp.viewer.MvpViewer;

/**
 * What every contract's presenter offers its view.
 */
public interface IPresenter {

    void attachView(MvpViewer viewer);
}
