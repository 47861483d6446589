package com.zenvaria.dal.prefs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Map;
import java.util.Set;

/**
 * Thin wrapper over one SharedPreferences file. Every put method stages its change on a single
 * shared editor, and nothing is persisted until apply(), commit() or putStringSet() runs.
 */
public class SharedPrefsWrapper {

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    /**
     * @param name the preferences file name
     * @param mode the file creation mode
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPrefsWrapper(String name, int mode) {
        prefs = app.AppHolder.getInstance().getContext().getSharedPreferences(name, mode);
        // The editor is created once and reused, so edits from different callers pile up and are
        // flushed together.
        editor = prefs.edit();
    }

    public void apply() {
        editor.apply();
    }

    /**
     * This only stages the clear. It takes effect on the next apply or commit, and under
     * SharedPreferences rules it runs before the puts in that same batch.
     */
    public SharedPrefsWrapper clear() {
        editor.clear();
        return this;
    }

    public void commit() {
        // On the main thread the write is applied asynchronously, so the UI thread does not wait
        // on disk. On other threads it is written synchronously. The commit result is discarded
        // either way.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    /**
     * Never null despite the boxed type, because a missing key yields false.
     */
    public Boolean getBooleanBoxed(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Gets a boolean from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return boolean for the specified key
     */
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Gets a float from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the float for the specified key
     */
    public float getFloat(String key) {
        // A missing key yields 0. Use getFloatOr when 0 is a meaningful stored value.
        return prefs.getFloat(key, 0);
    }

    /**
     * Gets a float from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the float for the specified key
     */
    public float getFloatOr(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    /**
     * Gets an int from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the int for the specified key
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    /**
     * Gets an int from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the int for the specified key
     */
    public int getIntOr(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * Gets a long from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the long for the specified key
     */
    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    /**
     * Gets a long from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the long for the specified key
     */
    public long getLongOr(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * Gets a string from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the string for the specified key
     */
    public String getString(String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    /**
     * Gets a string from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the sting for the specified key
     */
    public String getStringOr(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Gets a Set<string> from SharedPreferences
     *
     * @param key the key to retrieve
     * @return the string set for the specified key
     */
    @TargetApi(11)
    public Set<String> getStringSet(String key) {
        return prefs.getStringSet(key, null);
    }

    /**
     * Gets a Set<string> from SharedPreferences
     *
     * @param key      the key to retrieve
     * @param defValue a default value
     * @return the string set for the specified key
     */
    @TargetApi(11)
    public Set<String> getStringSetOr(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }

    /**
     * Saves a boolean to SharedPreferences
     *
     * @param key   the key to save
     * @param value the boolean to save
     */
    public SharedPrefsWrapper putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    /**
     * Saves a float to SharedPreferences
     *
     * @param key   the key to save
     * @param value the float to save
     */
    public SharedPrefsWrapper putFloat(String key, float value) {
        editor.putFloat(key, value);
        return this;
    }

    /**
     * Saves an integer to SharedPreferences
     *
     * @param key   the key to save
     * @param value the integer to save
     */
    public SharedPrefsWrapper putInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    /**
     * Saves a Long to SharedPreferences
     *
     * @param key   the key to save
     * @param value the long to save
     */
    public SharedPrefsWrapper putLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    /**
     * Saves a String to SharedPreferences
     *
     * @param key   the key to save
     * @param value the string to save
     */
    public SharedPrefsWrapper putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    /**
     * Saves a StringSet to SharedPreferences and commits immediately
     *
     * @param key   the key to save
     * @param value the StringSet to save
     */
    @TargetApi(11)
    public SharedPrefsWrapper putStringSet(String key, Set<String> value) {
        // Unlike the other puts, this commits synchronously right away, even on the main thread.
        // That also flushes every other change pending on the shared editor.
        editor.putStringSet(key, value);
        editor.commit();
        return this;
    }
}
