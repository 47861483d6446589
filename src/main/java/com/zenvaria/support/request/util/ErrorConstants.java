/*
 * Maps numeric server error codes to fixed user-facing messages, with an optional app-wide
 * translator consulted first. friendlyMessage tries the translator, then the enum table via
 * getMessageByCode, then falls back to the caller's message.
 */
package com.zenvaria.support.request.util;

public enum ErrorConstants {
    AUTHQS(500701, "请求头缺失"),
    AUTHCW(536011, "时间戳格式错误"),
    AUTHTIME(536012, "时间戳校验失败"),
    AUTHQSJM(151865, "缺少加密信息"),
    AUTHJYSB(845652, "加密校验失败"),
    AUTHFZCJM(53004, "非正常加密信息"),
    AUTHNOMAC(534545, "缺少网卡地址"),
    AUTHNOCPU(534544, "缺少处理器"),
    AUTHNOMODEL(534543, "缺少设备信息"),
    AUTHNOIP(345345, "缺少网络地址"),

    AUTHEnable(489545, "设备已被封禁"),
    AUTHDC(489556, "设备码异常"),
    AUTHDC1(489557, "请输入DM"),
    AUTHDC2(489558, "DM和DC对不上"),
    AUTHDT(489256, "设备Token异常"),
    AUTHVERSION(53543, "缺少版本校验"),
    AUTHAUTHFLAG(538343, "设备未授权"),
    AUTHACCESSTOKEN(834543, "缺少授权信息"),
    AUTHNO(535043, "授权不存在"),
    AUTHALLOWLAND(538843, "禁止访问的地区"),
    AUTHZY(545684, "您的授权已转移至其他设备"),
    AUTHINVALID(211234, "授权码无效"),
    Fill_PASSWORD(211201, "请填写密码"),
    INCORRECT_PASSWORD(211202, "密码不正确"),
    AUTHDELETED(211235, "授权码已被删除"),
    AUTHINPUTERR(211236, "授权码输入错误"),
    AUTHUSED(211237, "授权码已被使用"),
    AUTHCONFIGERR(211238, "授权码后台配置异常"),
    AUTHVEXPIRETIME(664543, "授权已过期"),
    AUTHSUIT(577543, "授权无套餐"),
    AUTHFAILED(777553, "授权激活失败"),
    AUTHINACTIVE(234234, "设备尚未激活"),
    AUTHROLLOUT(968565, "您的授权已被转出到其他设备\n请转回后再试"),
    AUTHTRANSFER(222387, "当前设备授权不允许被转移"),
    /**
     * Shares 144500 with AUTHEXCEPTIONCODE; the linear lookup returns whichever comes first in
     * declaration order, so that later entry's text is never returned by code.
     */
    AUTH2TRANSFER(144500, "您的设备属被转移设备，无法再次转移"),
    AUTHPARAM(834345, "参数异常"),
    AUTHQRCODE(309438, "二维码已过期"),
    AUTHEXCEPTIONCODE(144500, "异常转移码"),
    AUTHEXCEPTION(865609, "撤回授权出现异常，联系应用厂商处理"),

    LIVEFAVORITE(954543, "你已经收藏过该节目了哦"),
    LIVENOFAVORITE(125678, "未查找此收藏记录，无法再次转移"),
    AUTHIPNU(299588, "当天同mac不同ip超过10次"),
    EXISTDM(500, "您的设备已存在dc，不可获取dc"),


    MISSCHANGE(951931, "未找到发出验证的设备，或此转移码已被使用"),
    NONEQUICKLYCHANGE(863927, "暂无可快速转移的设备"),

    NOPACKAGE(957321, "授权异常");

    private final int code;

    private final String value;

    ErrorConstants(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public interface MessageTranslator {
        String translate(int code, String message, Throwable throwable);
    }

    /**
     * Volatile so a translator set on one thread is seen by callers on others; null means no
     * translator.
     */
    private static volatile MessageTranslator translator;

    public static String friendlyMessage(int code, String message, Throwable throwable) {
        // Read once into a local so the null check and the call use the same instance even if
        // setTranslator runs concurrently.
        final MessageTranslator currentTranslator = translator;
        if (currentTranslator != null) {
            try {
                // A throwing translator or a null result both fall through to the built-in table,
                // so a translator can decline a code by returning null.
                final String value = currentTranslator.translate(code, message, throwable);
                if (value != null) return value;
            } catch (Throwable ignored) {
            }
        }
        final String value = getMessageByCode(code);
        // Empty means the code is unknown: code 42 returns the given message unchanged, while
        // 500701 returns the AUTHQS text.
        return value.length() > 0 ? value : message;
    }

    /**
     * Scans every constant on each call and returns an empty string, not null, when no code
     * matches.
     */
    public static String getMessageByCode(int code) {
        ErrorConstants[] errorConstants = ErrorConstants.values();
        for (ErrorConstants item : errorConstants) {
            if (item.code == code) {
                return item.value;
            }
        }
        return "";
    }

    public static void setTranslator(MessageTranslator translator) {
        ErrorConstants.translator = translator;
    }

    public int code() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
