/*
 * Declares user storage: the login and authorization checks answer synchronously, while user
 * lookups and the createLoginQrCode bitmap arrive as RxJava Observables.
 */
package app.api;

import android.graphics.Bitmap;

import app.device.DeviceInfo;

import com.zenvaria.dal.db.pojo.User;

import io.reactivex.Observable;

/**
 * local store
 */
public interface LocalStore {

    boolean isLoggedIn();

    boolean isAuthorized();

    /**
     * 查询用户
     */
    Observable<User> fetchUserInfo(String authId);

    /**
     * 加载当前用户
     */
    Observable<User> getLocalUser();

    Observable<User> refreshUserInfo();

    /**
     * 加载图片资源
     */
    Observable<Bitmap> createLoginQrCode(DeviceInfo deviceInfo);

    /**
     * 保存
     */
    void saveUser(User user);
}
