package com.zenvaria.dal.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zenvaria.support.xlog.XLog;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton key-value store backed by MMKV. Identity keys in BACKUP_KEYS are mirrored into a plain
 * SharedPreferences file, so they can be restored when MMKV reads back empty.
 */
public class SpUtils {
    MMKV mmkv;
    String rootPath;

    // 登录态身份字段同时写入普通 SharedPreferences 备份，MMKV 读取为空时从备份恢复。
    private static final String BACKUP_PREFS_NAME = "sun_identity_backup";
    /**
     * Only the keys listed here take the backup path on read and write. All other keys live in
     * MMKV alone.
     */
    private static final Set<String> BACKUP_KEYS = new HashSet<>(Arrays.asList(
            "dhcpRandom",
            "accessToken",
            "authMac",
            AuthRole.ROLE_KEY
    ));

    private SpUtils() {
        initMmkv();
    }

    /**
     * Returns null if the application context cannot be obtained, and callers then skip the
     * backup.
     */
    private SharedPreferences getBackupPrefs() {
        try {
            return app.AppHolder.getInstance().getContext().getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 超过 120 字的长串只保留前 60 字并附上长度，用于日志输出。 */
    private static String truncateForLog(String v) {
        if (v == null) {
            return "null";
        }
        if (v.length() > 120) {
            return v.substring(0, 60) + "…(" + v.length() + " 字)";
        }
        return v;
    }

    /**
     * Retried on every call until it succeeds, so a failed start is not permanent. It is
     * synchronized so that concurrent callers initialise only once. The root directory is recorded
     * under the "path" key.
     */
    private synchronized boolean initMmkv() {
        if (mmkv == null) {
            try {
                //init mmkv

                String rootDir = initMmkvPath();
                Log.e("dev", "mmkv root: " + rootDir);
                MMKV mmkv = MMKV.defaultMMKV();
                if (mmkv == null) {
                    return false;
                }
                this.mmkv = mmkv;
                mmkv.encode("path", rootDir);

            } catch (Throwable e) {
                Log.e("SpUtils", "mmkv init failed: " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * 登录态身份字段读取时先查 MMKV，MMKV 有值时同步到备份 SP；
     * MMKV 为空而备份有值时写回 MMKV 并返回备份值。
     */
    private String readWithBackup(String key) {
        boolean mOk = initMmkv();
        String mmkvVal = mOk ? mmkv.decodeString(key) : null;
        SharedPreferences bp = getBackupPrefs();
        String backupVal = bp != null ? bp.getString(key, null) : null;

        if (!TextUtils.isEmpty(mmkvVal)) {
            // The backup is rewritten only when it differs, which keeps a synchronous disk write
            // off the common read path.
            if (bp != null && !mmkvVal.equals(backupVal)) {
                bp.edit().putString(key, mmkvVal).commit();
            }
            return mmkvVal;
        }
        if (!TextUtils.isEmpty(backupVal)) {
            // Restoring into MMKV means the next read no longer depends on the backup.
            if (initMmkv()) {
                mmkv.encode(key, backupVal);
            }
            new StringBuilder().append("identity restored from backup: ").append(key);
            return backupVal;
        }
        // 两边都为空时原样返回（可能为 null 或空串）。
        return mmkvVal != null ? mmkvVal : backupVal;
    }

    /**
     * Every caller shares one instance, and building it starts MMKV initialisation.
     */
    public static SpUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * MMKV is rooted in the MMKV_DIR folder under the app's files directory. Changing that name
     * points the store at a different, empty directory.
     */
    private static String initMmkvPath() {
        Context context = app.AppHolder.getInstance().getContext();
        File mmkvDir = new File(context.getFilesDir(), MMKV_DIR);
        final String rootDir = MMKV.initialize(context, mmkvDir.getAbsolutePath());

        return rootDir;
    }

    public static final String MMKV_DIR = "mmkv";

    public static volatile Runnable isokListener;

    /**
     * Commits synchronously on whatever thread calls it. A null value is stored as "".
     */
    private void writeBackup(String key, String value) {
        SharedPreferences bp = getBackupPrefs();
        if (bp != null) {
            bp.edit().putString(key, value == null ? "" : value).commit();
        }
    }

    /**
     * A missing key reads as false.
     */
    public Boolean getBoolean(String key) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            return mmkv.decodeBool(key);
        }

        return false;
    }

    /**
     * Gets a boolean from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return boolean for the specified key
     */
    public boolean getBooleanOr(String key, boolean defValue) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            return mmkv.decodeBool(key, defValue);
        }

        return defValue;
    }

    /**
     * Gets a float from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the float for the specified key
     */
    public float getFloat(String key) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            return mmkv.decodeFloat(key);
        }

        return 0;
    }

    /**
     * Gets a float from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the float for the specified key
     */
    public float getFloatOr(String key, float defValue) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            return mmkv.decodeFloat(key, defValue);
        }

        return defValue;
    }

    /**
     * Gets an int from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the int for the specified key
     */
    public int getInt(String key) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            return mmkv.decodeInt(key);
        }
        return 0;
    }

    /**
     * Gets an int from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the int for the specified key
     */
    public int getIntOr(String key, int defValue) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            return mmkv.decodeInt(key, defValue);
        }
        return defValue;
    }

    /**
     * Gets a long from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the long for the specified key
     */
    public long getLong(String key) {
        return getLongOr(key, 0);
    }

    /**
     * Gets a long from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the long for the specified key
     */
    public long getLongOr(String key, long defValue) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            return mmkv.decodeLong(key, defValue);
        }

        return defValue;
    }

    /**
     * Gets a string from MMKV
     *
     * @param key the key to retrieve
     * @return the string for the specified key, or "" if MMKV is unavailable
     */
    public String getString(String key) {
        // For identity keys, the result is null only when MMKV works and neither store has a
        // value. It is "" when MMKV cannot start.
        if (BACKUP_KEYS.contains(key)) {
            String v = readWithBackup(key);
            return v != null ? v : (initMmkv() ? null : "");
        }
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            String dValue = mmkv.decodeString(key);
            XLog.info("dev", "SpUtils  getString key: " + key + ",value:" + truncateForLog(dValue));
            return dValue;
        }
        return "";
    }

    /**
     * Gets a string from MMKV
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the sting for the specified key
     */
    public String getStringOr(String key, String defValue) {
        // For identity keys, defValue is used only when MMKV works and both stores hold null. An
        // empty string found in either store is returned as is.
        if (BACKUP_KEYS.contains(key)) {
            String v = readWithBackup(key);
            return v != null ? v : (initMmkv() ? defValue : "");
        }
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            String dValue = mmkv.decodeString(key, defValue);
            XLog.info("dev", "SpUtils  getString key: " + key + ",value:" + truncateForLog(dValue));
            return dValue;
        }
        return "";
    }

    /**
     * Saves a boolean to SharedPreferences
     *
     * @param key   the key to save
     * @param value the boolean to save
     */
    public SpUtils putBoolean(String key, boolean value) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            mmkv.encode(key, value);
        }
        // The listener runs synchronously on the caller's thread, only when "isok" is set to true,
        // and even if the MMKV write failed. Its exceptions are swallowed. The volatile field is
        // read once into a local so it cannot change between the null check and the call.
        if (value && "isok".equals(key)) {
            Runnable l = isokListener;
            if (l != null) {
                try {
                    l.run();
                } catch (Throwable t) {

                }
            }
        }
        return this;
    }

    /**
     * Saves a float to SharedPreferences
     *
     * @param key   the key to save
     * @param value the float to save
     */
    public SpUtils putFloat(String key, float value) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            mmkv.encode(key, value);
        }
        return this;
    }

    /**
     * Saves an integer to SharedPreferences
     *
     * @param key   the key to save
     * @param value the integer to save
     */
    public SpUtils putInt(String key, int value) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            mmkv.encode(key, value);
        }
        return this;
    }

    /**
     * Saves a Long to SharedPreferences
     *
     * @param key   the key to save
     * @param value the long to save
     */
    public SpUtils putLong(String key, long value) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            mmkv.encode(key, value);
        }
        return this;
    }

    /**
     * Saves a String to SharedPreferences
     *
     * @param key   the key to save
     * @param value the string to save
     */
    public SpUtils putString(String key, String value) {
        // 登录态身份字段同时写备份 SP（null 写为空串）。
        if (BACKUP_KEYS.contains(key)) {
            // The backup is written before MMKV, so it holds the value even when MMKV cannot
            // start.
            writeBackup(key, value);
        }
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            boolean bool = mmkv.encode(key, value);
            // 身份字段的值不写入日志
            String logValue = BACKUP_KEYS.contains(key) ? "***" : truncateForLog(value);
            XLog.info("dev", "SpUtils  putString key: " + key + ",value:" + logValue + "，result:" + bool);
        }
        return this;
    }

    /**
     * Removes the key from MMKV and, for an identity key, from the backup too, so that it is not
     * restored on the next read.
     */
    public SpUtils remove(String key) {
        if (BACKUP_KEYS.contains(key)) {
            SharedPreferences bp = getBackupPrefs();
            if (bp != null) {
                bp.edit().remove(key).commit();
            }
        }
        boolean init = initMmkv();
        if (init) {
            mmkv.removeValueForKey(key);
        }
        return this;
    }

    /**
     * Saves a StringSet to SharedPreferences
     *
     * @param key   the key to save
     * @param value the StringSet to save
     */
    @TargetApi(11)
    public SpUtils putStringSet(String key, Set<String> value) {
        //init mmkv
        boolean init = initMmkv();
        if (init) {
            mmkv.encode(key, value);
        }
        return this;
    }

    /**
     * Writes a probe entry under key "123" and reports whether MMKV accepted it.
     */
    public Boolean checkMmkvWorks() {
        boolean init = initMmkv();
        if (init) {
            return mmkv.encode("123", "123");
        }
        return false;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialisation
     * guarantees it is built exactly once.
     */
    private static class InstanceHolder {
        private static SpUtils INSTANCE = new SpUtils();
    }
}
