/*
 * A lazily created single instance wraps one private preferences file, opened through
 * MyApplication.getInstance(), and reads and writes its values by Java type. getValue and
 * getValueOrDefault branch on the requested Class, and putValue branches on the runtime type of
 * the value. Each covers String, Boolean, Float, Integer and Long, and writes and clears go
 * through apply.
 */
package com.gallanex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {

    private static PrefsManager instance;
    private static final String PREFS_NAME = "share_prefs";

    private SharedPreferences prefs;

    private PrefsManager() {
        MyApplication app = MyApplication.getInstance();
        this.prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first call needs MyApplication.getInstance() to return the application already, because
     * the constructor opens the preferences from it.
     */
    public static PrefsManager getInstance() {

        if (instance == null) {
            instance = new PrefsManager();
        }
        return instance;
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }


    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, Class<T> type) {
        Object object;
        if (type == String.class) {
            object = prefs.getString(key, "");
        } else if (type == Boolean.class) {
            object = prefs.getBoolean(key, false);
        } else if (type == Float.class) {
            object = prefs.getFloat(key, 0);
        } else if (type == Integer.class) {
            object = prefs.getInt(key, 0);
        } else if (type == Long.class) {
            object = prefs.getLong(key, 0);
        } else {
            return null;
        }
        return (T) object;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValueOrDefault(String key, Class<T> type, T defaultValue) {
        Object object;
        if (type == String.class) {
            object = prefs.getString(key, (String) defaultValue);
        } else if (type == Boolean.class) {
            object = prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (type == Float.class) {
            object = prefs.getFloat(key, (Float) defaultValue);
        } else if (type == Integer.class) {
            object = prefs.getInt(key, (Integer) defaultValue);
        } else if (type == Long.class) {
            object = prefs.getLong(key, (Long) defaultValue);
        } else {
            return null;
        }
        return (T) object;
    }

    /**
     * A value of any other type, including null, still applies an empty edit and stores nothing.
     */
    public <T> void putValue(String key, T value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }

        editor.apply();
    }

    public void removeValue(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

}
