/*
 * Declares the MVP contract between the settings screen and its presenter. View2 holds the
 * callbacks the presenter reports update, account, key-change and registration results through.
 * Presenter holds the requests the screen triggers.
 */
package com.zenvaria.fairy.ui.setting;

import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import com.zenvaria.support.mvp.presenter.IPresenter;

public class SettingContract {


    interface View2 extends MvpViewer {
        void showUpdateDialog(UpdateResponse data);
        void showNoUpdate();
        void onLoginSuccess();
        void onRegisterTimeout();
        void showMessage(String message);
        void showChangeKeyResult(ChangeCodeResponse changeCodeResponse);
        void showAccountInfo(ChangeCodeResponse changeCodeResponse);
    }

    /**
     * checkUpdate, fetchAccount and changeKey each answer through one View2 callback or a toast.
     * startRegisterPolling keeps running until cancelRegisterCheck is called or an error occurs.
     */
    interface Presenter extends IPresenter {
        void checkUpdate();
        void startRegisterPolling();
        void fetchAccount();
        void changeKey();
        void cancelRegisterCheck();
    }
}
