package com.zenvaria.fairy.ui.splash;

import com.google.gson.Gson;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.http.response.TypeListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.request.observer.ApiObserver;
import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.util.RsaUtils;
import com.zenvaria.support.util.StringUtils;

import app.api.ApiService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Steps 2 and 3 of the splash: the device status (device code, then /device/isRegister) and the
 * content types. A refused or failed step goes to the view as "code---message", which the splash
 * routes; a failure without a server code is only logged and the splash's timeout takes over.
 */
public class SplashPresenter extends BasePresenter implements SplashContract.Presenter {

    /** Set by SplashPresenterMembersInjector after the constructor has run. */
    @Inject
    ApiService apiService;

    private final WeakReference<SplashContract.View2> view;

    @Inject
    public SplashPresenter(MvpViewer viewer) {
        this.view = new WeakReference<>((SplashContract.View2) viewer);
    }

    /**
     * A device without a stored device code asks for one first; then the registration is checked
     * and, on code 0, the activation state is stored and the splash goes on to its next step.
     */
    public void requestDeviceStatus() {
        if (StringUtils.isEmpty(SpUtils.getInstance().getString("dhcpRandom"))) {
            apiService.requestDhcpRandom().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StepObserver<BaseHttpResponse>() {
                @Override
                void onResult(BaseHttpResponse response) {
                    try {
                        SpUtils.getInstance().putString2("dhcpRandom", RsaUtils.decryptWithPublicKey(response.getMsg()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    checkRegister();
                }
            });
        } else {
            checkRegister();
        }
    }

    private void checkRegister() {
        apiService.isDeviceRegistered("").observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StepObserver<CheckResponse>() {
            @Override
            void onResult(CheckResponse response) {
                SpUtils.getInstance().putBoolean("isok", true);
                SpUtils.getInstance().putString2("accessToken", response.getData());
                SplashContract.View2 v = view.get();
                if (v != null) v.navigateToMain();
            }
        });
    }

    /** Step 3: the content types under parentId, kept as "typejson" for the screens that read it. */
    public void requestStatus(int parentId) {
        apiService.getChannelListByParent(parentId).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StepObserver<TypeListResponse>() {
            @Override
            void onResult(TypeListResponse response) {
                SpUtils.getInstance().putString2("typejson", new Gson().toJson(response));
                SplashContract.View2 v = view.get();
                if (v != null) v.showLoading();
            }
        });
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void onPositionSelected(int position) {
    }

    /** Hands code 0 to onResult and every other outcome to the view. */
    private abstract class StepObserver<T extends BaseHttpResponse> extends ApiObserver<T> {
        abstract void onResult(T response);

        @Override
        public void onSubscribe(Disposable d) {
            addDisposable(d);
        }

        @Override
        public void onNext(T response) {
            if (response.getCodeOrDefault(123456) != 0) {
                report(response.toResult());
            } else {
                onResult(response);
            }
        }

        @Override
        public void onError(ApiException e) {
            super.onError(e);
            report(e);
        }

        private void report(ApiException e) {
            SplashContract.View2 v = view.get();
            if (v == null) return;
            if (e.getCode() == ApiObserver.LOCAL_ERROR_CODE) {
                v.showError(e.getMessage());
            } else {
                v.showMessage(e.getCode() + "---" + e.getMessage());
            }
        }
    }
}
