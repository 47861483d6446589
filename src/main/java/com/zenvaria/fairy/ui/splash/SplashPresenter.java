package com.zenvaria.fairy.ui.splash;

import com.google.gson.Gson;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.http.response.FilterInfoResponse;
import com.zenvaria.dal.http.response.TypeListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.request.observer.ApiObserver;
import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.request.util.HttpException;
import com.zenvaria.support.util.RsaUtils;
import com.zenvaria.support.util.StringUtils;

import app.api.ApiService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Steps 2 and 3 of the splash: the device status (device code, then /device/isRegister) and the
 * content config. A refused step goes to the view as "code---message" and an HTTP error as
 * "-200---HttpCode not 200 ,error : nnn", which the splash routes; a failure without any answer
 * (no connection, timeout) is only logged and the splash's connect timeout takes over.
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
                public void onNext(BaseHttpResponse response) {
                    try {
                        SpUtils.getInstance().putString("dhcpRandom", RsaUtils.decryptWithPublicKey(response.getMsg()));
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
            public void onNext(CheckResponse response) {
                SpUtils.getInstance().putBoolean("isok", true);
                SpUtils.getInstance().putString("accessToken", response.getData());
                SplashContract.View2 v = view.get();
                if (v != null) v.navigateToMain();
            }
        });
    }

    /**
     * Step 3: the content types under parentId and the filter criteria, kept as "typejson" and
     * "filterjson" for the screens that read them.
     */
    public void requestStatus(int parentId) {
        apiService.getChannelListByParent(parentId).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StepObserver<TypeListResponse>() {
            @Override
            public void onNext(TypeListResponse types) {
                SpUtils.getInstance().putString("typejson", new Gson().toJson(types));
                apiService.getFilterCriteria().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new StepObserver<FilterInfoResponse>() {
                    @Override
                    public void onNext(FilterInfoResponse filters) {
                        SpUtils.getInstance().putString("filterjson", new Gson().toJson(filters));
                        SplashContract.View2 v = view.get();
                        if (v != null) v.showLoading();
                    }
                });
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

    /** Keeps the request with the presenter and hands a failure to the view. */
    private abstract class StepObserver<T> extends ApiObserver<T> {
        @Override
        public void onSubscribe(Disposable d) {
            addDisposable(d);
        }

        @Override
        public void onError(ApiException e) {
            super.onError(e);
            SplashContract.View2 v = view.get();
            if (v == null) return;
            if (e.getCause() instanceof HttpException) {
                v.showMessage("-200---" + e.getCause().getMessage());
            } else if (e.getCode() == ApiObserver.LOCAL_ERROR_CODE) {
                v.showError(e.getMessage());
            } else {
                v.showMessage(e.getCode() + "---" + e.getMessage());
            }
        }
    }
}
