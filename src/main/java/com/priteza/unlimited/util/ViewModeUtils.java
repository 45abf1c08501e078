package com.priteza.unlimited.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Options-menu items for choosing how a screen lays out its items. The screen's class decides
 * which modes it supports; a screen with a single layout gets no items.
 */
public class ViewModeUtils {

    public ViewModeUtils(Context context, Class<?> screen) {
    }

    /**
     * Adds the view-mode items to the menu. No screen of the app offers more than one layout, so
     * nothing is added.
     */
    public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
}
