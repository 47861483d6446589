/*
 * Pairs the splash screen's view and presenter interfaces. The view shows messages, errors, a
 * loading state and update info, and can move on to the main screen. The presenter is started,
 * stopped and told which position was selected.
 */
package com.zenvaria.fairy.ui.splash;

import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import com.zenvaria.support.mvp.presenter.IPresenter;

public class SplashContract {
    interface View2 extends MvpViewer {

        void showMessage(String message);

        void showError(String errorMessage);

        void showLoading();

        void hideLoading();

        void showInfo(UpdateResponse result);

        void navigateToMain();
    }


    interface Presenter extends IPresenter {
        void start();

        void stop();

        void onPositionSelected(int position);
    }
}
