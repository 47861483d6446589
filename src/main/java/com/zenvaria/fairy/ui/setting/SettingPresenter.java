/*
 * Presenter for the settings screen. Each request calls an ApiService observable, observes on the
 * main thread, and forwards data or errors to the view through a WeakReference. One-shot request
 * subscriptions go to BasePresenter via addDisposable. The registration poll is kept in
 * registerSubscription so it can be cancelled. startRegisterPolling checks registration every 15
 * seconds, records the outcome in SpUtils under "isok" and "accessToken", and stops on the first
 * error after telling the view the registration timed out.
 */
package com.zenvaria.fairy.ui.setting;

import com.zenvaria.support.mvp.presenter.BasePresenter;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.dal.prefs.AuthRole;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;

import app.api.ApiService;

import com.zenvaria.support.request.observer.ApiObserver;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import io.reactivex.functions.Consumer;

import app.schedule.Schedulers;

public class SettingPresenter extends BasePresenter implements SettingContract.Presenter{

    /**
     * A weak reference, so the presenter does not keep the screen alive; get() is read fresh in
     * every callback.
     */
    private WeakReference<SettingContract.View2> viewRef;

    @Inject ApiService apiService;
    /** 注册检查轮询的订阅句柄，可通过 cancelRegisterCheck 取消。 */
    Disposable registerSubscription;

    @Inject
    public SettingPresenter(MvpViewer presenter) {
        // The injected MvpViewer is cast to View2 here, so a viewer that does not implement View2
        // throws ClassCastException at construction.
        viewRef = new WeakReference<>((SettingContract.View2) presenter);
    }

    @Override
    public void checkUpdate() {
        apiService.fetchHome().observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<UpdateResponse>(){
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        // A null exception passes a null message through to the view.
                        viewRef.get().showMessage(e == null ? null : e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(UpdateResponse updateResponse) {
                        // 云端版本高于手机版本时提示更新
                        if (updateResponse.getData() != null
                                && updateResponse.getData().getVersionCode() > DeviceInfo.getInstance().getVersionCode()){
                            viewRef.get().showUpdateDialog(updateResponse);
                        }else {
                            // Also reached when data is null, so a missing payload reads as "no
                            // update". For example, remote 12 against local 12 also lands here,
                            // because only a strictly greater remote version shows the dialog.
                            viewRef.get().showNoUpdate();
                        }
                    }
                });
    }

    @Override
    public void fetchAccount() {
        // A stored sub-account role skips the network call and reports login success at once.
        if (AuthRole.isSubAccount()) {
            viewRef.get().onLoginSuccess();
            return;
        }
        apiService.fetchCategories().observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ChangeCodeResponse>(){

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        // Either the numeric code or the message text can trigger this branch. It
                        // stores the sub-account role so later fetchAccount calls short-circuit at
                        // the top.
                        if (e.getCode() == 144500 || (!StringUtils.isEmpty(e.getMessage()) && e.getMessage().contains("144500"))){
                            /** 144500：已经是子账号，不需要弹登录界面*/
                            AuthRole.setSubRole();
                            viewRef.get().onLoginSuccess();
                        }else if (e.getCode() ==  ErrorConstants.AUTHTRANSFER.code()|| (!StringUtils.isEmpty(e.getMessage()) && e.getMessage().contains("222387"))){
                            viewRef.get().showToast(e.getMessage());
                        }else {
                            viewRef.get().showToast(e.getMessage());
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(ChangeCodeResponse changeCodeResponse) {
                        XLog.info("dev", "xRequest  response:" + changeCodeResponse.toString());
                        // A response with null data is dropped, and the view gets no callback.
                        if (changeCodeResponse.getData() != null){
                            viewRef.get().showAccountInfo(changeCodeResponse);
                        }
                    }
                });
    }

    @Override
    public void cancelRegisterCheck() {
        // The handle stays set after dispose. startRegisterPolling disposes it again before
        // replacing it, which has no effect on an already-disposed handle.
        if (registerSubscription != null) {
            XLog.info("dev", "subscribe: cancelRegister ");
            registerSubscription.dispose();
        }
    }

    @Override
    public void changeKey() {
        XLog.info("dev", "xRequest  requestChangeKey()");
        // Errors become a toast with the exception message. Success reaches showChangeKeyResult
        // only when data is non-null.
        apiService.changeDeviceKey().observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ChangeCodeResponse>(){

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        viewRef.get().showToast(e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(ChangeCodeResponse changeCodeResponse) {
                        XLog.info("dev", "xRequest  requestChangeKey response:" + changeCodeResponse.toString());
                        if (changeCodeResponse.getData() != null){
                            viewRef.get().showChangeKeyResult(changeCodeResponse);
                        }
                    }
                });
    }

    @Override
    public void startRegisterPolling() {
        // 起新一轮轮询前先取消上一轮，防止重复订阅。
        if (registerSubscription != null) {
            registerSubscription.dispose();
            registerSubscription = null;
        }

        // 保留订阅句柄，以便 cancelRegisterCheck 取消。
        registerSubscription = Observable.interval(15,  TimeUnit.SECONDS)
                .observeOn(Schedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // interval emits its first tick after 15 seconds, not immediately. Each
                        // tick starts an independent check without waiting for the previous one,
                        // so a slow response can overlap the next tick.
                        apiService.isDeviceRegistered("").observeOn(Schedulers.mainThread()).subscribe(new ApiObserver<CheckResponse>(){

                            @Override
                            public void onError(ApiException e) {
                                super.onError(e);
                                // The field is copied to a local before the null check. Disposing
                                // stops further ticks, so the first failed check ends polling,
                                // although checks already in flight still complete.
                                Disposable s = registerSubscription;
                                if (s != null) s.dispose();
                                // 记下认证失败状态。
                                SpUtils.getInstance().putBoolean("isok",false);
                                if (e.getCode() ==  ErrorConstants.AUTHZY.code()|| (!StringUtils.isEmpty(e.getMessage()) && e.getMessage().contains("545684"))){
                                    viewRef.get().showToast(e.getMessage());
                                }else {
                                    viewRef.get().showToast(e.getMessage());
                                }
                                // The view learns that registration stopped after the toast is
                                // shown.
                                viewRef.get().onRegisterTimeout();
                            }

                            @Override
                            public void onSubscribe(Disposable disposable) {
                                // Per-check subscriptions go to BasePresenter's container, not to
                                // registerSubscription, so cancelRegisterCheck stops future ticks
                                // but not a check already in flight.
                                addDisposable(disposable);
                            }

                            @Override
                            public void onNext(CheckResponse checkResponse) {
                                // Success does not stop polling; each later tick rewrites "isok"
                                // and "accessToken" until cancelled or an error occurs.
                                XLog.info("dev", "xrequest requestIsRegister : " + checkResponse.toString());
                                /** 认证成功*/
                                // 写入认证成功标记(isok)和 accessToken。
                                SpUtils.getInstance().putBoolean("isok",true);
                                SpUtils.getInstance().putString("accessToken",checkResponse.getData());
                            }
                        });
                    }
                });
    }
}
