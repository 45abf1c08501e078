package com.priteza.unlimited.drawer;

import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * Adds titled items to a menu; a click on one is reported to the callback with the item's
 * action id and item stack.
 */
public abstract class SimpleAbstractMenu {

    protected Menu menu;
    protected MenuItemCallback callback;

    public Menu getMenu() {
        return menu;
    }

    protected MenuItem add(Menu menu, String title, int actionId, List<NavItem> itemStack) {
        return add(menu, title, actionId, itemStack, true);
    }

    protected MenuItem add(Menu menu, String title, final int actionId, final List<NavItem> itemStack, final boolean closeDrawer) {
        MenuItem item = menu.add(title);
        item.setOnMenuItemClickListener(clicked -> {
            callback.menuItemClicked(itemStack, actionId, closeDrawer);
            return true;
        });
        return item;
    }
}
