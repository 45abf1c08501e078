/*
 * Adds a titled submenu to the parent SimpleMenu's Menu as soon as it is constructed, then
 * forwards each add call to that parent with the SubMenu as target; constructing two with the same
 * title creates two separate submenus.
 */
package com.priteza.unlimited.drawer;

import android.view.MenuItem;
import android.view.SubMenu;

import java.util.List;

public class SimpleSubMenu {

    private SimpleMenu parent;
    private SubMenu subMenu;
    private String subMenuTitle;

    public SimpleSubMenu(SimpleMenu parent, String subMenuTitle) {
        this.parent = parent;
        this.subMenuTitle = subMenuTitle;
        subMenu = parent.getMenu().addSubMenu(subMenuTitle);
    }

    public MenuItem add(String title, int actionId, List<NavItem> itemStack) {
        return parent.add(subMenu, title, actionId, itemStack);
    }

    public MenuItem add(String title, int actionId, List<NavItem> itemStack, boolean closeDrawer) {
        return parent.add(subMenu, title, actionId, itemStack, closeDrawer);
    }

    public String getSubMenuTitle() {
        return subMenuTitle;
    }
}
