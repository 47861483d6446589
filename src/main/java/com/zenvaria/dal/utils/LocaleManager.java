/*
 * Keeps the app's display language as one of three locales (Simplified Chinese, Taiwan, US), saved
 * by country code in a private preferences file that also holds a first-run flag. getUserLocale
 * reads the saved country and maps it back to a locale, giving Taiwan when nothing is saved.
 * updateLocale pushes a locale into the context's resource configuration and then saves its
 * country, so a later getUserLocale returns it. Any country outside the three maps to Simplified
 * Chinese.
 */
package com.zenvaria.dal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zenvaria.support.xlog.XLog;

import java.util.Locale;

public class LocaleManager {
    private static final String PREFS_FILE = "LOCALE_FILE";
    private static final String PREFS_KEY = "LOCALE_KEY";

    public static final Locale CHINA_LOCALE = Locale.SIMPLIFIED_CHINESE;
    public static final Locale TAIWAN_LOCALE = Locale.TAIWAN;
    public static final Locale US_LOCALE = Locale.US;

    public static final String TAG = "LocaleUtils";


    /**
     * 记录应用是否已做过首次初始化的键
     */
    private static final String INIT_KEY = "HAS_INIT_KEY";

    /**
     * 获取系统当前语言
     * @param context   上下文
     * @return  地区.语言
     */
    private static Locale getSystemLocale(Context context){
        // From API 24 the configuration holds a locale list whose first entry is the primary
        // language; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        }else
            return context.getResources().getConfiguration().locale;
    }

    /**
     * Only the country code is compared and the language is ignored: "US" gives en_US, "TW" gives
     * zh_TW, and anything else, including an empty string, gives zh_CN. country must not be null.
     */
    private static Locale localeFromCountry(String country) {
        Locale locale;
        if (country.equals(CHINA_LOCALE.getCountry())) {
            locale = CHINA_LOCALE;
        } else if (country.equals(US_LOCALE.getCountry())) {
            locale = US_LOCALE;
        } else if (country.equals(TAIWAN_LOCALE.getCountry())){
            locale = TAIWAN_LOCALE;
        } else {
            locale = CHINA_LOCALE;
        }
        return locale;
    }

    /**
     * 获取上次设置的语言
     * @param context   上下文
     * @return Locale
     */
    public static Locale getUserLocale(Context context) {
        // With nothing saved yet the default is Taiwan's country code, so a fresh install reads
        // back zh_TW rather than the system language.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        //国家名
        String countryName = preferences.getString(PREFS_KEY, TAIWAN_LOCALE.getCountry());
        XLog.info(TAG, "getUserLocale:" + countryName);
        return localeFromCountry(countryName);
    }

    /**
     * 检查应用是否已做过首次初始化，未做过则记为已初始化
     * @param context   上下文
     * @return boolean 调用前是否已初始化
     */
    public static boolean checkFirstInit(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        //默认值false
        boolean hasInit = preferences.getBoolean(INIT_KEY,false);
        // Only the first call writes the flag, and apply() saves it asynchronously. That first
        // call still returns false, so the caller can tell it is the one to run one-time setup.
        if (!hasInit){
            SharedPreferences.Editor edit = preferences.edit();//获取编辑器
            // 存入一个true
            edit.putBoolean(INIT_KEY,true);
            // 提交修改
            edit.apply();
        }
        return hasInit;
    }

    private static boolean isLocaleChanged(Context context,Locale newLocale){
        // A null locale counts as unchanged. Otherwise the locale is compared with the system's
        // primary locale, not with the locale saved in preferences.
        return newLocale!=null && !getSystemLocale(context).equals(newLocale);
    }

   public static void applyLanguage(Context context, String country) {
       XLog.info(TAG, "changeAppLanguage:" + country);
       // A null or empty country leaves the configuration untouched.
       if (TextUtils.isEmpty(country)) {
           return;
       }
       Resources resources = context.getResources();
       Configuration configuration = resources.getConfiguration();
       configuration.setLocale(localeFromCountry(country));
       // Writes the configuration object taken from these same Resources back into them.
       resources.updateConfiguration(configuration, resources.getDisplayMetrics());
   }

    public static void updateLocale(Context context, Locale newLocale){
        // newLocale must not be null. The locale is set directly and then set again by
        // applyLanguage from its country code. For a locale with country GB, that second step
        // leaves zh_CN in place while GB is what gets saved.
        XLog.info(TAG, "updateLocale:" + newLocale.getCountry());

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(newLocale);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        context.getResources().updateConfiguration(configuration,dm);
        applyLanguage(context,newLocale.getCountry());
        saveUserLocale(context,newLocale);

    }

    public static void saveUserLocale(Context context,Locale locale){
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String countryName = locale.getCountry();
        // Skips the write when the saved country already matches. commit() writes synchronously,
        // unlike the apply() in checkFirstInit.
        if (countryName.equals(preferences.getString(PREFS_KEY,null))){
            return;
        }
        XLog.info(TAG, "saveUserLocale:" + countryName);
        preferences.edit().putString(PREFS_KEY,countryName).commit();
    }

}
