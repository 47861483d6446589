/*
 * Sets the fixed headers on each intercepted request: gzip encoding, package name, version name
 * and code, a JSON content type, and two values derived from one device JSON string. An access
 * token header is added only when one is stored in preferences.
 */
package app.net.intercept;

import android.text.TextUtils;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.util.DeviceIdUtils;
import com.zenvaria.support.request.core.interceptor.IRequestInterceptor;
import com.zenvaria.support.request.core.request.XRequest;
import com.zenvaria.support.util.Md5Utils;

public class HeaderInterceptor implements IRequestInterceptor {

    @Override
    public void onRequestIntercept(XRequest xRequest) throws Throwable {

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // Built once per request; it is sent as is in the secret header and as its MD5 digest in
        // appkey, so both headers always come from the same value.
        String secrets = DeviceIdUtils.buildRequestJson(FairyApplication.instance);

        xRequest.addHeader("Accept-Encoding", "gzip");
        xRequest.addHeader("packageName", FairyApplication.instance.getPackageName());
        xRequest.addHeader("version", deviceInfo.getVersionName());
        xRequest.addHeader("versionCode", deviceInfo.getVersionCode());
        xRequest.addHeader("appkey", Md5Utils.stringMd5(secrets));

        // When no token is stored, the lookup falls back to an empty default and the header is
        // left out entirely rather than sent blank.
        if (!TextUtils.isEmpty(SpUtils.getInstance().getStringOr("accessToken", ""))) {
            xRequest.addHeader("accessToken", SpUtils.getInstance().getStringOr("accessToken", ""));
        }

        xRequest.addHeader("secret", secrets);
        xRequest.addHeader("Content-Type", "application/json;charset=utf-8");

    }

}
