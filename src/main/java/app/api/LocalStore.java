package app.api;

import android.graphics.Bitmap;

import app.device.DeviceInfo;

import com.zenvaria.dal.db.pojo.User;

import io.reactivex.y_2;

/**
 * local store
 */
public interface LocalStore {

    boolean hasCache();

    boolean isEmpty();

    /**
     * 加载当前用户
     */
    y_2<User> loadUser();

    /**
     * 查询用户
     */
    y_2<User> findUser(String valueCode);

    /**
     * Returns y_2<User>, the same type as loadUser and findUser, not a collection type.
     */
    y_2<User> loadAll();

    /**
     * 加载图片资源
     */
    y_2<Bitmap> loadBitmap(DeviceInfo deviceInfo);

    /**
     * 保存
     */
    void save(User account);
}
