package com.priteza.unlimited.drawer;

/**
 * An entry of a drawer menu's item stack. The drawer code uses it as a type only.
 */
public class NavItem {
}
