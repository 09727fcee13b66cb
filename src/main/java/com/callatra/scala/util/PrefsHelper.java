/*
 * Reads and writes SharedPreferences in two ways. The static methods open the named file on each
 * call to clear it, remove a key or read a string, and they keep a per-bucket keyword history as a
 * JSON array under the key keywords. The instance methods go through one lazily created object.
 * Its constructor stores the Config file and a single editor in static fields, which saveData,
 * getData and getAll then share.
 */
package com.callatra.scala.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrefsHelper {

    /**
     * Shared by every instance method; each construction overwrites both.
     */
    private static SharedPreferences mPreferences;
    private static SharedPreferences.Editor mEditor;
    private final static String FILE_NAME = "Config";

    private static PrefsHelper instance;

    public static SharedPreferences getPrefs(Context context, String sharedPrefName) {
        return context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String modelName, String attributeName) {
        SharedPreferences preferences = context.getSharedPreferences(modelName, Context.MODE_PRIVATE);
        // A missing attribute yields an empty string, never null.
        return preferences.getString(attributeName, "");
    }

    public static void clearPrefs(Context context, String modelName) {
        SharedPreferences preferences = context.getSharedPreferences(modelName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        // commit writes to disk before returning.
        edit.commit();
    }

    public static void removePref(Context context, String modelName, String attributeName) {
        SharedPreferences preferences = context.getSharedPreferences(modelName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(attributeName);
        edit.commit();
    }

    /**
     * Search history of one bucket (a category code), stored as a JSON array, oldest first.
     * Returns null when nothing is stored.
     */
    public static List<String> getKeywords(Context context, String bucket) {
        List<String> keywords = JSON.parseArray(getString(context, bucket, "keywords"), String.class);
        // An empty stored array is turned into null too, so callers need only test for null.
        return keywords == null || keywords.isEmpty() ? null : keywords;
    }

    /**
     * Appends the keyword as the newest entry, dropping an older copy of it.
     */
    public static void addKeyword(Context context, String bucket, String keyword) {
        List<String> keywords = JSON.parseArray(getString(context, bucket, "keywords"), String.class);
        if (keywords == null) {
            keywords = new ArrayList<String>();
        }
        // Removing first keeps each keyword once and moves a repeat to the end: [a, b] plus a
        // becomes [b, a].
        keywords.remove(keyword);
        keywords.add(keyword);
        // Written to the same bucket file and key that getKeywords reads.
        SharedPreferences.Editor edit = getPrefs(context, bucket).edit();
        edit.putString("keywords", JSON.toJSONString(keywords));
        edit.commit();
    }

    @SuppressLint("CommitPrefEdits")
    PrefsHelper(Context context) {
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    /**
     * Only the first call's context is used; later calls get the same object whatever context they
     * pass.
     */
    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }


    public void saveData(String key, Object object) {
        // Picks the put method from the value's simple class name, so saveData(k, 5) calls putInt.
        // A type outside the five listed writes nothing, and a null value throws
        // NullPointerException from getClass.
        String type = object.getClass().getSimpleName();
        if ("Integer".equals(type)) {
            mEditor.putInt(key, (int) object);
        } else if ("Boolean".equals(type)) {
            mEditor.putBoolean(key, (Boolean) object);
        } else if ("String".equals(type)) {
            mEditor.putString(key, (String) object);
        } else if ("Float".equals(type)) {
            mEditor.putFloat(key, (float) object);
        } else if ("Long".equals(type)) {
            mEditor.putLong(key, (Long) object);
        }
        SharedPrefsCompat.applyOrCommit(mEditor);
    }


    public Object getData(String key, Object defaultObject) {
        // The default's type selects the getter, so it must match the stored type or
        // SharedPreferences throws ClassCastException; any other default type returns null.
        String type = defaultObject.getClass().getSimpleName();
        if ("Integer".equals(type)) {
            return mPreferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return mPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("String".equals(type)) {
            return mPreferences.getString(key, (String) defaultObject);
        } else if ("Float".equals(type)) {
            return mPreferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return mPreferences.getLong(key, (Long) defaultObject);
        }
        return null;
    }


    public Map<String, ?> getAll() {
        return mPreferences.getAll();
    }
}
