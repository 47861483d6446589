/*
 * Adds device and app identity parameters to each request it intercepts: model, current time,
 * channel, version code and name, OS and SDK info, device id and package name. The values go in
 * through one chain of addParameter calls on the same XRequest, and no headers are touched.
 */
package app.net.intercept;

import android.os.Build;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.util.ChannelHolder;
import com.zenvaria.support.request.core.interceptor.IRequestInterceptor;
import com.zenvaria.support.request.core.request.XRequest;

public class DeviceInfoInterceptor implements IRequestInterceptor {

    @Override
    public void onRequestIntercept(XRequest xRequest) throws Throwable {

        // Sampled once per interception, so each request carries the wall-clock time, in epoch
        // milliseconds, at which it passed through here.
        long currentTimeMillis = System.currentTimeMillis();
        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        xRequest.addParameter("model", Build.MODEL)
                .addParameter("time", currentTimeMillis)
                .addParameter("channel", ChannelHolder.getChannel())
                .addParameter("vcode", deviceInfo.getVersionCode())
                .addParameter("sdkinfo", deviceInfo.getOsVersion())
                .addParameter("version", deviceInfo.getVersionName())
                .addParameter("deviceId", DeviceInfo.getInstance().getDeviceUniqueId())
                .addParameter("packagename", FairyApplication.instance.getPackageName())
                .addParameter("sdkinfo", Build.VERSION.SDK_INT);

    }

}
