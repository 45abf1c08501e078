/*
 * Wraps a top-level Menu with its MenuItemCallback, storing both in inherited fields; each add
 * overload forwards to the inherited add with that Menu as target.
 */
package com.priteza.unlimited.drawer;

import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

public class SimpleMenu extends SimpleAbstractMenu {

    public SimpleMenu(Menu menu, MenuItemCallback callback) {
        this.menu = menu;
        this.callback = callback;
    }

    public MenuItem add(String title, int actionId, List<NavItem> itemStack) {
        return add(menu, title, actionId, itemStack);
    }

    public MenuItem add(String title, int actionId, List<NavItem> itemStack, boolean closeDrawer) {
        return add(menu, title, actionId, itemStack, closeDrawer);
    }
}
