/*
 * Thin wrapper over the app's "Settings" shared-preferences file, with typed getters that fall
 * back to the caller's default and setters that write at once and return the helper for chaining.
 * The last-used folder is kept under its own key, written in the background, and defaults to the
 * public Music directory.
 */
package com.quanofen.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesHelper {
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Mode 0 is Context.MODE_PRIVATE. With a null context both fields stay null, so any later
     * getter or setter throws a NullPointerException.
     */
    public SharedPreferencesHelper(Context context) {
        try {
            if (context != null) {
                settings = context.getSharedPreferences("Settings", 0);
                editor = settings.edit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Map<Context, SharedPreferencesHelper> instances = new HashMap<Context, SharedPreferencesHelper>();


    /**
     * Returns one helper per Context, created on first request; the map is an instance field, so
     * the cache is shared only among calls made on this same helper.
     */
    public SharedPreferencesHelper getInstance(Context ctx) {
        if (!instances.containsKey(ctx))
            instances.put(ctx, new SharedPreferencesHelper(ctx));
        return instances.get(ctx);
    }

    public String getString(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public SharedPreferencesHelper setString(String key, String value) {
        // commit blocks until the file is written; the same editor object serves every setter and
        // clear.
        editor.putString(key, value);
        editor.commit();
        return this;
    }

    public int getInt(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }

    public SharedPreferencesHelper setInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
        return this;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public SharedPreferencesHelper setBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
        return this;
    }

    public SharedPreferencesHelper setLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
        return this;
    }

    public long getLong(String key, long defaultValue) {
        return settings.getLong(key, defaultValue);
    }

    public void clear() {
        editor.clear().commit();
    }

    private static final String LAST_FOLDER = "last_folder";

    public void storeLastFolder(String folder) {
        // Uses a fresh editor and apply, so the write to disk happens in the background and does
        // not block the caller.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LAST_FOLDER, folder);
        editor.apply();
    }

    public String getLastFolder() {
        return settings.getString(LAST_FOLDER, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath());
    }
}
