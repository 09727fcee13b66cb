/*
 * Saves SharedPreferences edits with apply when the platform has that method, found once by
 * reflection, and otherwise with commit.
 */
package com.callatra.scala.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class SharedPrefsCompat {

    /**
     * Looked up once when the class loads; null when Editor has no apply method.
     */
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    public static void applyOrCommit(SharedPreferences.Editor editor) {
        try {
            if (applyMethod != null) {
                applyMethod.invoke(editor);
                return;
            }
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) { }
        // Reached when apply is missing or its invocation throws; commit writes synchronously.
        editor.commit();
    }
}
