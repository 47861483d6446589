/*
 * Implements LocalStore's user operations. Login state checks go to the cache store, remote user
 * lookups store each fetched user locally, and a local read returns the cached user. The instance
 * methods other than createLoginQrCode read injected fields, so they work only once the
 * constructor's component injection has run. Login QR generation builds a URL from DeviceInfo and
 * renders it into a bitmap pixel by pixel, with an optional scaled logo in the centre.
 */
package com.zenvaria.bll.interactor.impl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.zenvaria.bll.interactor.BaseInteractor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import app.api.LocalStore;
import com.zenvaria.bll.cache.CacheStore;
import com.zenvaria.bll.cache.FileStore;
import com.zenvaria.dal.db.Db;
import app.device.DeviceInfo;
import com.zenvaria.dal.proxy.net.http.ProxyFactory;

import com.zenvaria.bll.application.configuration.scheduler.SchedulerConfig;
import com.zenvaria.dal.db.pojo.User;
import com.zenvaria.dal.http.response.UserResponse;
import com.zenvaria.dal.http.webapi.ApiConfig;
import com.zenvaria.dal.prefs.SharedPrefsWrapper;
import com.zenvaria.support.xlog.XLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Fields below are null until apiComponent().injectUserInteractor(this) in the constructor has run, so they are
 * usable only after construction.
 */
public class UserInteractorImpl extends BaseInteractor implements LocalStore {

  private static final String TAG = "i";

  public UserInteractorImpl() {
    apiComponent().injectUserInteractor(this);
  }

  @Inject @Named("PREFS_USER") SharedPrefsWrapper userPrefs;
  @Inject @Named("PREFS_GLOBAL") SharedPrefsWrapper globalPrefs;
  @Inject Db userDao;
  @Inject FileStore appConfig;
  @Inject ProxyFactory httpClient;
  @Inject CacheStore authManager;

  @Override public boolean isLoggedIn() {
    return authManager.isLoggedIn();
  }

  /**
   * Subscription runs on the computation scheduler and the result passes through
   * mainThreadScheduler. observeOn then switches to the IO scheduler before doOnNext, so saveUser
   * runs there on each emitted user before the subscriber receives it.
   */
  @Override public Observable<User> fetchUserInfo(String authId) {
    String url = ApiConfig.buildApiUrl("/user/info");
    return httpClient.newRequest(url).addParameter("authid", authId).get()
        .observableClass(UserResponse.class)
        .subscribeOn(SchedulerConfig.getComputationScheduler()).compose(mainThreadScheduler())
        .map(UserResponse::getData).observeOn(SchedulerConfig.getIoScheduler())
        .doOnNext(this::saveUser);
  }

  @Override public boolean isAuthorized() {
    return authManager.isAuthorized();
  }

  @Override public Observable<User> getLocalUser() {
    return fromCallable(this::getCurrentUser).observeOn(SchedulerConfig.getIoScheduler());
  }

  /**
   * Clears the cache store before inserting the user into the database. Any exception from either
   * step is logged and swallowed, so the doOnNext in the fetch methods never sees a failure from
   * saving.
   */
  @Override public void saveUser(User user) {
    try {
      authManager.clear();
      userDao.insert(user);
    } catch (Exception e) {
      XLog.error(TAG, e);
    }
  }

  /**
   * Same pipeline as fetchUserInfo but without the authid parameter.
   */
  @Override public Observable<User> refreshUserInfo() {
    String url = ApiConfig.buildApiUrl("/user/info");
    return httpClient.newRequest(url).get().observableClass(UserResponse.class)
        .subscribeOn(SchedulerConfig.getComputationScheduler()).compose(mainThreadScheduler())
        .map(UserResponse::getData).observeOn(SchedulerConfig.getIoScheduler())
        .doOnNext(this::saveUser);
  }

  private User getCurrentUser() throws Throwable {
    return authManager.getUser();
  }

  @Override public Observable<Bitmap> createLoginQrCode(DeviceInfo deviceInfo) {
    // Nothing is computed until subscription; each subscriber triggers its own URL build and QR
    // render.
    return Observable.create(emitter -> UserInteractorImpl.emitQrCode(deviceInfo, emitter));
  }

  private static void emitQrCode(DeviceInfo deviceInfo, ObservableEmitter<Bitmap> emitter)
      throws Exception {
    Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
    hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
    hints.put(EncodeHintType.MARGIN, 1);
    int width = deviceInfo.getWidth();
    int height = deviceInfo.getHeight();
    String qrCodeUrl = ApiConfig.buildApiUrl("/user/login")           //登录地址
        + "?authid=" + deviceInfo.getUuId()                           //authId
        + "&deviceid=" + deviceInfo.getDeviceId()
        + "&" + deviceInfo.getCommonParams()
        + "&devicetoken=" + deviceInfo.getPushDeviceToken();
    // the query holds the auth id and device token, so only the base address is logged
    XLog.error(TAG, "qrCodeUrl-->" + ApiConfig.buildApiUrl("/user/login"));
    emitter.onNext(createQrCode(qrCodeUrl, width, height, null));
  }

  /**
   * 生成二维码图片
   */
  public static Bitmap createQrCode(String content, int QR_WIDTH, int QR_HEIGHT, Bitmap customLogo) {
    // Empty or null content returns null before any encoding.
    if (TextUtils.isEmpty(content)) {
      return null;
    }
    try {
      Bitmap logoBitmap = scaleLogo(customLogo, QR_WIDTH, QR_HEIGHT);

      // Without a logo, srcWidth and srcHeight stay zero, so the logo branch in the loop never
      // matches and these offsets go unused.
      int offsetX = QR_WIDTH / 2;
      int offsetY = QR_HEIGHT / 2;
      int srcWidth = 0;
      int srcHeight = 0;
      if (null != logoBitmap) {
        srcWidth = logoBitmap.getWidth();
        srcHeight = logoBitmap.getHeight();
        // Centres the logo: for a 500x500 code and a 100x50 logo, offsetX is 200 and offsetY is
        // 225.
        offsetX = (QR_WIDTH - srcWidth) / 2;
        offsetY = (QR_HEIGHT - srcHeight) / 2;
      }

      //容错率分为H
      Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
      hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
      // Level H is the highest QR error correction, which lets the code still scan with its centre
      // covered by the logo; margin 0 asks the writer for no border around the modules.
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
      hints.put(EncodeHintType.MARGIN, 0);
      BitMatrix bitMatrix = new QRCodeWriter().encode(content,
          BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
      // Row-major ARGB buffer: pixel (x, y) sits at index y * QR_WIDTH + x, matching the stride
      // passed to setPixels.
      int[] pixels = new int[QR_WIDTH * QR_HEIGHT];

      for (int y = 0; y < QR_HEIGHT; y++) {
        for (int x = 0; x < QR_WIDTH; x++) {
          if (x >= offsetX && x < offsetX + srcWidth
              && y >= offsetY && y < offsetY + srcHeight) {
            // centered logo; its transparent pixels show the code underneath
            int pixel = logoBitmap.getPixel(x - offsetX, y - offsetY);
            if (pixel == Color.TRANSPARENT) {
              pixel = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            pixels[y * QR_WIDTH + x] = pixel;
          } else {
            if (bitMatrix.get(x, y)) {
              // Opaque black for a set module, opaque white otherwise.
              pixels[y * QR_WIDTH + x] = 0xff000000;
            } else {
              pixels[y * QR_WIDTH + x] = 0xffffffff;
            }
          }
        }
      }
      Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
      return bitmap;
    } catch (WriterException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * 调整logo图大小
   */
  private static Bitmap scaleLogo(Bitmap logoBitmap, int QR_WIDTH, int QR_HEIGHT) {
    if (null == logoBitmap) {
      return null;
    }
    Matrix matrix = new Matrix();
    // Fits the logo within one fifth of each side and keeps its aspect ratio. A 200x100 logo on a
    // 500x500 code gives sx 0.5 and sy 1.0, so the scale is 0.5 and the result is 100x50.
    float sx = 1.0f * QR_WIDTH / 5 / logoBitmap.getWidth();
    float sy = 1.0f * QR_HEIGHT / 5 / logoBitmap.getHeight();
    float scale = Math.min(sx, sy);
    matrix.postScale(scale, scale);
    return Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(),
        logoBitmap.getHeight(), matrix, true);
  }
}
