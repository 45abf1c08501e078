package com.priteza.unlimited.inherit;

/**
 * Implement this interface with your Fragment to control the collapsing
 * behaviour when this Fragment is brought to front.
 */
public interface CollapseControllingFragment
{
	/**
	 * Whether the toolbar may collapse while this fragment is in front.
	 */
	boolean supportsCollapse();

	boolean dynamicToolbarElevation();
}
