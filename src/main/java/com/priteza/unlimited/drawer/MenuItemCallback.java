/*
 * Receives a clicked item's parent item stack, its action id and whether to close the drawer.
 */
package com.priteza.unlimited.drawer;

import java.util.List;

public interface MenuItemCallback {
    void menuItemClicked(List<NavItem> parentItemStack, int actionId, boolean closeDrawer);
}
