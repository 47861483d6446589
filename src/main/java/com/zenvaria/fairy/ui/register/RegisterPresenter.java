/*
 * Drives a registration and device-authorization screen: each public method fires one ApiService
 * request, moves the result to the Android main thread, and reports it through the viewer. Every
 * subscription is passed to BasePresenter's addDisposable. A successful result writes login state
 * into SpUtils: "isok", "accessToken", and in most paths a "dhcpRandom" value that RsaUtils
 * decrypts from the response msg. It then marks AuthRole as main or sub. takeBackAuth and
 * quickLogin nest an isDeviceRegistered("") call inside the first onNext, so login state is
 * written only after that second check returns code 0.
 */
package com.zenvaria.fairy.ui.register;

import android.text.TextUtils;

import app.api.ApiService;
import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.prefs.AuthRole;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.util.RsaUtils;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;

import com.zenvaria.support.request.observer.ApiObserver;
import com.zenvaria.support.request.util.ApiException;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class RegisterPresenter extends BasePresenter implements RegisterContract.RegisterPresenterView {

    /**
     * Package-private and filled by RegisterPresenterMembersInjector after the constructor
     * returns, so it is still null inside the constructor.
     */
    @Inject
    ApiService apiService;
    /**
     * Held weakly so the presenter does not keep the screen alive; get() returns null once the
     * viewer has been collected.
     */
    private WeakReference<RegisterContract.RegisterViewer> view;

    @Inject
    public RegisterPresenter(MvpViewer viewer) {
        // The injected MvpViewer must also implement RegisterContract.RegisterViewer, otherwise
        // this cast throws ClassCastException when the presenter is built.
        this.view = new WeakReference<>((RegisterContract.RegisterViewer)viewer);
    }


    @Override
    public void register(String accessTokenFinal) {
        apiService.authDevice(accessTokenFinal)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<BaseHttpResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onError(ApiException t) {
                        XLog.info("zxh", "xrequest requestRegister code:" + t.getCode() + "，msg:" + t.getMessage());
                        // The base ApiObserver handling runs before the screen shows the message.
                        super.onError(t);
                        if ((t.getCode() == ErrorConstants.AUTHEXCEPTION.code()) ||
                                (!StringUtils.isEmpty(t.getMessage()) && t.getMessage().contains("865609"))) {
                            view.get().showToast(t.getMessage());
                        } else {
                            view.get().showToast(t.getMessage());
                        }
                    }

                    @Override
                    public void onNext(BaseHttpResponse baseHttpResponse) {
                        XLog.info("zxh", "xrequest requestRegister:" + baseHttpResponse.toString());
                        // The button stays enabled only for code 0. Any other code, for example 1,
                        // disables it and falls through to the message below.
                        view.get().setButtonEnabled(
                                baseHttpResponse.getCode() == 0 ? true : false);
                        if (baseHttpResponse.getCode() != 0) {

                            // ErrorConstants.friendlyMessage builds the shown text from the
                            // response code (via getCodeOrDefault) and the server msg.
                            view.get().showToast(
                                    ErrorConstants.friendlyMessage(
                                            baseHttpResponse.getCodeOrDefault(123456),
                                            baseHttpResponse.getMsg(),
                                            null
                                    )
                            );
                        } else {
                            // A decrypt failure is caught and only printed, so the "isok", token
                            // and role writes below still happen.
                            try {
                                String add = RsaUtils.decryptWithPublicKey(baseHttpResponse.getMsg());
                                SpUtils.getInstance().putString("dhcpRandom", add);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            SpUtils.getInstance().remove("dhcpRandom");
                            SpUtils.getInstance().putBoolean("isok", true);
                            SpUtils.getInstance().putString("accessToken", accessTokenFinal);
                            // This register path marks the main role, while the change paths
                            // call AuthRole.setSubRole.
                            AuthRole.setMainRole();

                        }

                    }


                });
    }


    /**
     * 检测此code是否已经快速登录
     */
    @Override
    public void queryQuickLogin() {
        // Asks whether this device is already quick-authorized. The register controls are visible
        // only when the answer has code 0 and are hidden on any request error.
        apiService.isQuicklyAuthed()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<CheckResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onError(ApiException t) {
                        super.onError(t);
                        view.get().setRegisterVisible(false);
                        view.get().showToast(t.getMessage());
                    }

                    @Override
                    public void onNext(CheckResponse checkResponse) {
                        XLog.info("zxh", "xrequest requestIsQuicklyAuth:" + checkResponse.toString());
                        // Code 0 shows the register controls, and any other code hides them and
                        // shows a message.
                        view.get().setRegisterVisible(checkResponse.getCode() == 0 ? true : false);
                        if (checkResponse.getCode() != 0) {
                            view.get().showToast(ErrorConstants.friendlyMessage(checkResponse.getCode(), checkResponse.getMsg(), null));
                        }

                    }
                });
    }



    @Override
    public void verifyCode(String currentCode, String token) {
        // Submits the entered code with the token to changeResultByCode. Success stores the token
        // from the response data and marks the sub role.
        apiService.changeResultByCode(currentCode, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<CheckResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onError(ApiException t) {
                        XLog.info("zxh", "xrequest requestChangeResultByCode onErrorCompat:" + t.toString());
                        super.onError(t);
                        view.get().showToast(t.getMessage());
                    }

                    @Override
                    public void onNext(CheckResponse checkResponse) {
                        XLog.info("zxh", "xrequest requestChangeResultByCode:" + checkResponse.toString());
                        // On failure the progress view is hidden before the message is shown; on
                        // success it is shown at the end.
                        if (checkResponse.getCode() != 0) {
                            view.get().setProgressVisible(false);
                            view.get().showToast(ErrorConstants.friendlyMessage(checkResponse.getCode(), checkResponse.getMsg(), null));
                        } else {
                            // "quick_Login" is set only when decryption does not throw, and
                            // "dhcpRandom" only when the decrypted text is non-empty. An empty
                            // result keeps any earlier stored value.
                            try {
                                String dhcpRandom = RsaUtils.decryptWithPublicKey(checkResponse.getMsg());
                                if (!TextUtils.isEmpty(dhcpRandom)) {
                                    SpUtils.getInstance().putString("dhcpRandom", dhcpRandom);
                                }
                                SpUtils.getInstance().putBoolean("quick_Login", true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // These writes sit outside the try, so they run even when decrypting
                            // the msg fails.
                            SpUtils.getInstance().putBoolean("isok", true);
                            SpUtils.getInstance().putString("accessToken", checkResponse.getData());
                            AuthRole.setSubRole();
                            view.get().setProgressVisible(true);
                        }

                    }
                });
    }

    @Override
    public void takeBackAuth() {
        // The first response's msg is decrypted and stored as "dhcpRandom" without an emptiness
        // check. Failures here and below go to showError rather than showToast.
        apiService.fetchBanners()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<BaseHttpResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onError(ApiException t) {
                        XLog.info("zxh", "xrequest requestDeviceBack compatThrowable:" + t.getMessage());
                        super.onError(t);
                        view.get().showError(t.getMessage());
                    }

                    @Override
                    public void onNext(BaseHttpResponse baseHttpResponse) {
                        XLog.info("zxh", "xrequest requestDeviceBack response:" + baseHttpResponse.toString());
                        // Whatever this decrypt does, the second request below is still sent.
                        try {
                            String add = RsaUtils.decryptWithPublicKey(baseHttpResponse.getMsg());
                            SpUtils.getInstance().putString("dhcpRandom", add);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Confirm the registration state before storing the access token
                        apiService.isDeviceRegistered("")
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ApiObserver<CheckResponse>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        addDisposable(d);
                                    }

                                    @Override
                                    public void onError(ApiException t) {
                                        XLog.info("zxh", "xrequest requestDeviceBack onErrorCompat : " + t.toString());
                                        super.onError(t);
                                        // The nested callbacks check the viewer for null before
                                        // use.
                                        if (view.get() != null){
                                            view.get().showError(t.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onNext(CheckResponse checkResponse) {
                                        XLog.info("zxh", "xrequest requestDeviceBack requestIsRegister : " + checkResponse.toString());
                                        // A non-zero code shows the error and returns before any
                                        // login state is written.
                                        if (checkResponse.getCode() != 0) {
                                            if (view.get() != null) {
                                                view.get().showError(ErrorConstants.friendlyMessage(checkResponse.getCode(), checkResponse.getMsg(), null));
                                            }
                                            return;
                                        }
                                        // The token comes from the isDeviceRegistered response
                                        // data, and this path marks the main role before
                                        // showLoading.
                                        SpUtils.getInstance().putBoolean("isok", true);
                                        SpUtils.getInstance().putString("accessToken", checkResponse.getData());
                                        AuthRole.setMainRole();
                                        view.get().showLoading();
                                    }
                                });
                    }
                });

    }

    @Override
    public void quickLogin() {
        // Same two-step shape as takeBackAuth, but getRecentAuth comes first. Its msg becomes
        // dhcpRandom only when it decrypts to a non-empty value. isRegister("") then decides
        // whether login state is written, and the role is marked changed rather than registered.
        apiService.getRecentAuth()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<CheckResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onError(ApiException t) {
                        XLog.info("zxh", "xrequest getRecentAuth code:" + t.getCode() + "，msg:" + t.getMessage());
                        super.onError(t);
                        // A failure of the first request ends the flow with a toast, and the
                        // registration check is never sent.
                        view.get().showToast(t.getMessage());
                    }

                    @Override
                    public void onNext(CheckResponse checkResponse) {
                        XLog.info("zxh", "xrequest getRecentAuth:" + checkResponse.toString());
                        // Decrypt errors are swallowed so the registration check below still runs.
                        try {
                            String dhcpRandom = RsaUtils.decryptWithPublicKey(checkResponse.getMsg());
                            if (!TextUtils.isEmpty(dhcpRandom)) {
                                SpUtils.getInstance().putString("dhcpRandom", dhcpRandom);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        apiService.isDeviceRegistered("")
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ApiObserver<CheckResponse>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        addDisposable(d);
                                    }

                                    @Override
                                    public void onError(ApiException t) {
                                        super.onError(t);
                                        XLog.info("zxh", "xrequest getRecentAuth requestIsRegister onErrorCompat : " + t.toString());
                                        // Unlike takeBackAuth, errors in this path are shown as
                                        // toasts.
                                        view.get().showToast(t.getMessage());
                                    }

                                    @Override
                                    public void onNext(CheckResponse checkResponse) {
                                        XLog.info("zxh", "xrequest getRecentAuth requestIsRegister : " + checkResponse.toString());
                                        if (checkResponse.getCode() != 0) {
                                            view.get().showToast(ErrorConstants.friendlyMessage(checkResponse.getCode(), checkResponse.getMsg(), null));
                                            return;
                                        }
                                        SpUtils.getInstance().putBoolean("isok", true);
                                        SpUtils.getInstance().putString("accessToken", checkResponse.getData());
                                        AuthRole.setSubRole();
                                        view.get().showLoading();
                                    }
                                });
                    }
                });
    }

    @Override
    public void changeDevice(String phone, String quickEtSha) {
        // Sends the phone and quickEtSha to changeResult. Success stores the returned token and
        // marks the sub role without showing loading.
        apiService.changeResult(phone, quickEtSha)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<CheckResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onError(ApiException t) {
                        XLog.info("zxh", "xrequest requestChangeResult onErrorCompat:" + t.toString());
                        super.onError(t);
                        view.get().showToast(t.getMessage());
                    }

                    @Override
                    public void onNext(CheckResponse checkResponse) {
                        XLog.info("zxh", "xrequest requestChangeResult:" + checkResponse.toString());
                        // Progress becomes visible only for code 0, so any other code leaves it
                        // hidden while the message shows.
                        view.get().setProgressVisible(
                                checkResponse.getCode() == 0 ? true : false);


                        if (checkResponse.getCode() != 0) {
                            view.get().showToast(ErrorConstants.friendlyMessage(checkResponse.getCode(), checkResponse.getMsg(), null));
                        } else {
                            // The decrypted msg is stored even when it is empty. A thrown decrypt
                            // error is printed and skips only this write.
                            try {
                                String add = RsaUtils.decryptWithPublicKey(checkResponse.getMsg());
                                SpUtils.getInstance().putString("dhcpRandom", add);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs whenever the code is 0, regardless of the decrypt outcome
                            // above.
                            SpUtils.getInstance().putBoolean("isok", true);
                            SpUtils.getInstance().putString("accessToken", checkResponse.getData());
                            AuthRole.setSubRole();


                        }

                    }
                });
    }
}
