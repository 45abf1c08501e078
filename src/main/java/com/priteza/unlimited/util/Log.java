package com.priteza.unlimited.util;

import com.priteza.unlimited.BuildConfig;

/**
 * Debug logging that writes only in debug builds.
 */
public class Log {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }
}
