// Stand-in for MMKV (com.tencent:mmkv is not on Maven Central): a key-value store that keeps typed
// values in memory and writes them all to one file under the root folder given to initialize(), so
// they survive a restart of the app (the activation state lives here). Only the members the app calls.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MMKV {

    private static final String DEFAULT_ID = "mmkv.default";
    private static final char SET_SEPARATOR = '\u001f';

    private static String rootDir;
    private static MMKV defaultInstance;

    private final File file;
    private final Map<String, Object> values = new HashMap<>();

    private MMKV(File file) {
        this.file = file;
        load();
    }

    public static String initialize(Context context, String rootDir) {
        // The context is ignored and no native library is loaded here, unlike MMKV, whose
        // initialize loads its native library first.
        new File(rootDir).mkdirs();
        synchronized (MMKV.class) {
            MMKV.rootDir = rootDir;
        }
        return rootDir;
    }

    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File file = new File(rootDir, DEFAULT_ID);
        if (defaultInstance == null || !defaultInstance.file.equals(file)) {
            defaultInstance = new MMKV(file);
        }
        return defaultInstance;
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        Object v = values.get(key);
        // A key stored under another type gives the default in this stub, since each value keeps
        // its Java type, unlike MMKV, which stores no type with a value.
        return v instanceof String ? (String) v : defaultValue;
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public float decodeFloat(String key) {
        return decodeFloat(key, 0f);
    }

    public synchronized float decodeFloat(String key, float defaultValue) {
        Object v = values.get(key);
        return v instanceof Float ? (Float) v : defaultValue;
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : defaultValue;
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, float value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new HashSet<>(value));
    }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) save();
    }

    private synchronized boolean put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return save();
    }

    /** Each value is stored with a one-letter type tag: s, b, f, i, l or S (a string set). */
    private boolean save() {
        Properties props = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            String encoded;
            if (v instanceof String) encoded = "s" + v;
            else if (v instanceof Boolean) encoded = "b" + v;
            else if (v instanceof Float) encoded = "f" + v;
            else if (v instanceof Integer) encoded = "i" + v;
            else if (v instanceof Long) encoded = "l" + v;
            else {
                // Items are joined with U+001F and load splits on it again, so in this stub an
                // item holding that character comes back as several, and an empty-string item can
                // be dropped, unlike MMKV, which returns a stored set unchanged.
                StringBuilder sb = new StringBuilder("S");
                for (Object item : (Set<?>) v) {
                    if (sb.length() > 1) sb.append(SET_SEPARATOR);
                    sb.append(item);
                }
                encoded = sb.toString();
            }
            props.setProperty(e.getKey(), encoded);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, null);
        } catch (IOException e) {
            return false;
        }
        return tmp.renameTo(file);
    }

    private void load() {
        if (!file.exists()) return;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return;
        }
        for (String key : props.stringPropertyNames()) {
            String raw = props.getProperty(key);
            if (raw.isEmpty()) continue;
            String body = raw.substring(1);
            switch (raw.charAt(0)) {
                case 's': values.put(key, body); break;
                case 'b': values.put(key, Boolean.parseBoolean(body)); break;
                case 'f': values.put(key, Float.parseFloat(body)); break;
                case 'i': values.put(key, Integer.parseInt(body)); break;
                case 'l': values.put(key, Long.parseLong(body)); break;
                case 'S':
                    values.put(key, body.isEmpty() ? new HashSet<String>()
                            : new HashSet<>(Arrays.asList(body.split(String.valueOf(SET_SEPARATOR)))));
                    break;
                default: break;
            }
        }
    }
}
