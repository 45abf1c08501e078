package com.priteza.unlimited.util;

import android.app.Activity;

import com.priteza.unlimited.R;

/**
 * Applies the app's theme to an activity. Call it before setContentView.
 */
public class ThemeUtils {

    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
