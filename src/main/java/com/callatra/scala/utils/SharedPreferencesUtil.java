package com.callatra.scala.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Static helpers open the named file on every call. The instance side is a singleton over the file
 * "Config".
 */
public class SharedPreferencesUtil {

    private static SharedPreferences mPreferences;
    private static SharedPreferences.Editor mEditor;
    private final static String FILE_NAME = "Config";

    private static SharedPreferencesUtil mSharedPreferencesUtil;

    public static SharedPreferences getModel(Context context, String sharedPrefName) {
        SharedPreferences preferences = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return preferences;
    }

    public static String getAttributeOfModel(Context context, String modelName, String attributeName) {
        SharedPreferences preferences = context.getSharedPreferences(modelName, Context.MODE_PRIVATE);
        // A missing attribute returns "" rather than null.
        return preferences.getString(attributeName, "");
    }

    public static void removeModel(Context context, String modelName) {
        SharedPreferences preferences = context.getSharedPreferences(modelName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        // commit writes synchronously before returning.
        edit.commit();
    }

    public static void removeAttributeOfModel(Context context, String modelName, String attributeName) {
        SharedPreferences preferences = context.getSharedPreferences(modelName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(attributeName);
        edit.commit();
    }

    /**
     * One editor is created here and reused by every saveData call.
     */
    @SuppressLint("CommitPrefEdits")
    SharedPreferencesUtil(Context context) {
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    /**
     * The first context passed wins, and later contexts are ignored.
     */
    public static SharedPreferencesUtil getInstance(Context context) {
        if (mSharedPreferencesUtil == null) {
            mSharedPreferencesUtil = new SharedPreferencesUtil(context);
        }
        return mSharedPreferencesUtil;
    }


    /**
     * Only Integer, Boolean, String, Float and Long are written, and other types are silently
     * skipped. A null object throws NullPointerException.
     */
    public void saveData(String key, Object object) {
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
        SharedPreferencesCompat.apply(mEditor);
    }


    /**
     * The stored type is chosen from defaultObject, so it must be non-null and match what was
     * saved. For example, getData(key, true) reads a boolean. Unsupported types return null.
     */
    public Object getData(String key, Object defaultObject) {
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
