/*
 * Sends the account HTTP requests (sub-device list, sub-device removal, self unbinding, password
 * change, renewal) and turns every outcome into exactly one ResultCallback call that carries
 * either data or readable error text. Each public method builds its request with RequestBuilder
 * and ApiConfig.buildApiUrl, then passes the observable and a ResultMapper to execute. execute
 * separates server success, server rejection, stream errors and synchronous throws. Error text
 * comes from resolveMessage and errorMessage, which share the self-renew substitution and the
 * isValidMessage filter. notifyResult is the single exit, so a failure never reaches the callback
 * with a null or empty error.
 */
package com.zenvaria.fairy.ui.account;

import com.zenvaria.bll.application.configuration.scheduler.SchedulerConfig;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.DeviceListResponse;
import com.zenvaria.dal.http.response.VipInfoResponse;
import com.zenvaria.dal.http.webapi.ApiConfig;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.util.ErrorMessages;
import com.zenvaria.support.request.util.HttpException;
import com.zenvaria.support.util.DiagLog;
import com.newsunshine.turbo.R;

import com.zenvaria.support.request.util.ApiException;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import com.zenvaria.dal.proxy.net.http.RequestBuilder;
import com.zenvaria.dal.proxy.net.http.RequestBuilderImpl;
import app.schedule.Schedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 账号相关接口请求（子设备列表 / 移除子设备 / 自助解绑 / 修改密码 / 续费）。
 */
public final class AccountRequests {

    /**
     * Log tag used by every DiagLog line written in this class.
     */
    private static final String LOG_TAG = "account";

    /**
     * The class holds only static members and is never instantiated.
     */
    private AccountRequests() {
    }

    // ---- 回调 ----

    public interface ResultCallback<T> {
        /**
         * @param data  成功时的数据；失败时为 null
         * @param error 失败时的提示文案
         */
        void onResult(T data, String error);
    }

    /** 统一的 Bean → 回调数据 映射模板。 */
    private interface ResultMapper<R extends BaseHttpResponse, T> {
        /**
         * Called only after the response has been checked as non-null and successful; returning
         * null turns the call into a failure.
         */
        T map(R response);
    }

    /** 只关心“是否成功”的接口，成功时统一回 {@code true}。 */
    private static final ResultMapper<BaseHttpResponse, Boolean> ALWAYS_TRUE_MAPPER = new ResultMapper<BaseHttpResponse, Boolean>() {
        @Override
        public Boolean map(BaseHttpResponse response) {
            // This value is never null, so endpoints using this mapper report success as data TRUE
            // with a null error.
            return Boolean.TRUE;
        }
    };

    /**
     * 执行一次请求并把结果或错误文案派发给回调；发起请求时抛出的异常也转成失败回调。
     */
    private static <R extends BaseHttpResponse, T> void execute(
            final String tag,
            Observable<R> observable,
            final ResultCallback<T> callback,
            final ResultMapper<? super R, T> mapper) {
        // Anything thrown here while wiring up and subscribing to the observable is reported
        // through notifyResult as code 123456, instead of escaping to the caller.
        try {
            // The first Consumer receives parsed responses, including ones the server rejected;
            // the second receives stream errors, which errorMessage turns into text.
            observable.subscribeOn(SchedulerConfig.getComputationScheduler()).observeOn(Schedulers.getScheduler()).subscribe(new Consumer<R>() {
                @Override
                public void accept(R response) {
                    // A successful response goes to the mapper. A null mapped value, such as
                    // getData() returning null for subDevices, is reported as a failure built from
                    // code 123456, not as success without data.
                    if (response != null && response.isSuccess(false)) {
                        T data = mapper.map(response);
                        DiagLog.log(LOG_TAG, tag + " 成功");
                        notifyResult(callback, data != null ? data : null,
                                data == null ? ErrorMessages.buildErrorMessage(123456, null, null) : null);
                    } else {
                        // For a rejected or null response the code falls back to 123456 when
                        // missing. The server msg then goes through resolveMessage, so readable
                        // server text wins over the code-based text.
                        int code = response != null ? response.getCodeOrDefault(123456)
                                : 123456;
                        String serverMsg = response == null ? null : response.getMsg();
                        DiagLog.log(LOG_TAG, tag + " 失败 code=" + code);
                        notifyResult(callback, null, resolveMessage(code, serverMsg));
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) {
                    notifyResult(callback, null, errorMessage(tag, error));
                }
            });
        } catch (Throwable t) {
            DiagLog.log(LOG_TAG, tag + " 发不出去 " + DiagLog.describe(t));
            notifyResult(callback, null, ErrorMessages.buildErrorMessage(123456, null, t));
        }
    }

    /**
     * 业务错误文案解析。优先级：
     * <ol>
     *   <li>“给自己续费”类文案替换为统一提示</li>
     *   <li>服务端下发的可读文案原样展示</li>
     *   <li>兜底：按错误码生成文案</li>
     * </ol>
     */
    static String resolveMessage(int code, String serverMsg) {
        // Example: serverMsg "给 自己续费" loses its space, matches, and yields the acct_renew_self
        // text. " busy " is shown as "busy". A JSON body starting with "{" or a null msg falls
        // through to buildErrorMessage with the code.
        String self = selfRenewMessage(serverMsg);
        if (self != null) return self;
        if (isValidMessage(serverMsg)) return serverMsg.trim();
        return ErrorMessages.buildErrorMessage(code, serverMsg, null);
    }

    /**
     * 查询子设备列表。
     */
    public static void subDevices(ResultCallback<DeviceListResponse.DeviceListData> callback) {
        // getData() becomes the callback data; execute reports a null data object as a failure.
        execute("subDevices", newRequestBuilder(ApiConfig.buildApiUrl("/device/subDevices"))
                        .post()
                        .observableClass(DeviceListResponse.class),
                callback,
                new ResultMapper<DeviceListResponse, DeviceListResponse.DeviceListData>() {
                    @Override
                    public DeviceListResponse.DeviceListData map(DeviceListResponse response) {
                        return response.getData();
                    }
                });
    }

    /**
     * 移除指定子设备。
     */
    public static void removeSubDevice(long id, ResultCallback<Boolean> callback) {
        // The id is sent as subDeviceId; only the success flag of the base response matters.
        execute("removeSubDevice", newRequestBuilder(ApiConfig.buildApiUrl("/device/removeSubDevice"))
                        .addParameter("subDeviceId", id)
                        .post()
                        .observableClass(BaseHttpResponse.class),
                callback, ALWAYS_TRUE_MAPPER);
    }

    /**
     * 自助解绑。
     */
    public static void selfUnauth(String code, String pwd, ResultCallback<Boolean> callback) {
        // Both code and pwd are reduced to digits before sending, so "12 34" is sent as "1234" and
        // null as an empty string.
        execute("selfUnauth", newRequestBuilder(ApiConfig.buildApiUrl("/device/selfUnauth"))
                        .addParameter("code", digitsOnly(code))
                        .addParameter("pwd", digitsOnly(pwd))
                        .post()
                        .observableClass(BaseHttpResponse.class),
                callback, ALWAYS_TRUE_MAPPER);
    }

    /**
     * 修改密码。
     */
    public static void updatePwd(String pwd, ResultCallback<Boolean> callback) {
        execute("updatePwd", newRequestBuilder(ApiConfig.buildApiUrl("/device/updatePwd"))
                        .addParameter("pwd", digitsOnly(pwd))
                        .post()
                        .observableClass(BaseHttpResponse.class),
                callback, ALWAYS_TRUE_MAPPER);
    }

    /**
     * 续费（提交授权码）。
     */
    public static void renewal(String pwd, ResultCallback<VipInfoResponse.VipInfo> callback) {
        // The pwd argument is sent as authCode after digitsOnly. Success delivers the VipInfo from
        // getData, and a null VipInfo counts as a failure.
        execute("renewal", newRequestBuilder(ApiConfig.buildApiUrl("/device/renewal"))
                        .addParameter("authCode", digitsOnly(pwd))
                        .post()
                        .observableClass(VipInfoResponse.class),
                callback,
                new ResultMapper<VipInfoResponse, VipInfoResponse.VipInfo>() {
                    @Override
                    public VipInfoResponse.VipInfo map(VipInfoResponse response) {
                        return response.getData();
                    }
                });
    }

    /**
     * 只保留数字；null 返回空串。
     */
    public static String digitsOnly(String s) {
        // Example: "12-34 a5" becomes "12345"; a string with no digits becomes empty.
        if (s == null) return "";
        return s.replaceAll("\\D", "");
    }

    static String errorMessage(String tag, Throwable t) {
        // An ApiException is checked first and passed whole to ErrorMessages.fromException,
        // skipping the cause-chain search.
        if (t instanceof ApiException) {
            ApiException api = (ApiException) t;
            DiagLog.log(LOG_TAG, tag + " 出错 code=" + api.getCode());
            return ErrorMessages.fromException(api);
        }
        // 沿 cause 链最多向下找 4 层 HttpException
        Throwable c = t;
        // Checks t itself and then at most four getCause steps, stopping early at the first
        // HttpException or at a null cause.
        for (int i = 0; c != null && i < 4 && !(c instanceof HttpException); i++) {
            c = c.getCause();
        }
        if (c instanceof HttpException) {
            HttpException he = (HttpException) c;
            int code = he.getCode();
            String serverMsg = he.getServerMsg();
            DiagLog.log(LOG_TAG, tag + " 失败 code=" + code + (isValidMessage(serverMsg) ? " " + serverMsg.trim() : ""));
            String self = selfRenewMessage(serverMsg);
            if (self != null) return self;
            // Example: code 500 with server msg " busy " returns "busy（500）", whereas
            // resolveMessage would show the message without the code.
            if (isValidMessage(serverMsg)) return serverMsg.trim() + "（" + code + "）";
            // Without a usable server msg, the exception's own message is what resolveMessage may
            // display.
            return resolveMessage(code, c.getMessage());
        }
        String raw = t == null ? null : t.getMessage();
        // No HttpException was found. A message such as "HttpCode not 200 ,error : 404" is
        // normalized and sent with code -200; anything else gets code 123789 with the raw message.
        int httpCode = parseHttpCode(raw);
        if (httpCode > 0) {
            DiagLog.log(LOG_TAG, tag + " 失败 HTTP " + httpCode);
            return ErrorMessages.buildErrorMessage(-200, "HttpCode not 200 ,error : " + httpCode, t);
        }
        DiagLog.log(LOG_TAG, tag + " 出错 " + DiagLog.describe(t));
        return ErrorMessages.buildErrorMessage(123789, raw, t);
    }

    /**
     * Finds the first three digits after "error" anywhere in the message, allowing whitespace
     * around the comma and colon, so "HttpCode not 200,error:503" gives 503. Returns -1 for null
     * or no match; "000" yields 0, which errorMessage also treats as no code.
     */
    static int parseHttpCode(String message) {
        if (message == null) return -1;
        Matcher m = Pattern
                .compile("HttpCode not 200\\s*,\\s*error\\s*:\\s*(\\d{3})").matcher(message);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * 命中“给自己续费”这类文案时用 R.string.acct_renew_self 整句替换；返回 null 表示非此场景。
     */
    static String selfRenewMessage(String message) {
        if (message == null) return null;
        // 匹配时忽略空格
        String s = message.replace(" ", "");
        // Only ASCII spaces are removed before matching, and both the simplified and the
        // traditional spelling count as a match.
        if (!(s.contains("给自己续费") || s.contains("給自己續費"))) return null;
        try {
            // If the resource lookup throws, the fixed sentence below is returned, so a match
            // never yields null.
            return FairyApplication.instance.getString(R.string.acct_renew_self);
        } catch (Throwable t) {
            return "请使用未激活的号续费";
        }
    }

    /** 非空、不是 JSON 且少于 120 字的服务端文案才直接展示。 */
    static boolean isValidMessage(String message) {
        // Example: a message that is 119 characters after trimming passes; one of 120 characters,
        // or one starting with "{" after trimming, does not.
        return message != null && message.trim().length() > 0
                && !message.trim().startsWith("{") && message.trim().length() < 120;
    }

    private static RequestBuilder newRequestBuilder(String url) {
        return new RequestBuilderImpl(url);
    }

    private static <T> void notifyResult(ResultCallback<T> callback, T data, String error) {
        // A null callback makes the request fire-and-forget.
        if (callback == null) return;
        try {
            // When data is null and error is null or empty, "?" is passed instead, so failures
            // always carry non-empty text. When data is present the error is passed unchanged,
            // which is null from execute.
            callback.onResult(data, data != null || (error != null && error.length() != 0) ? error : "?");
        } catch (Throwable t) {
            // 回调出错不影响请求本身，只记日志
            DiagLog.logWithThrowable(LOG_TAG, "回调出错", t);
        }
    }
}
