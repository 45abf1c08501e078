package com.priteza.unlimited.inherit;

/**
 * Lets a fragment handle back key pressed events.
 * If you don't want your fragment to handle back press events, do not implement this class.
 */
public interface BackPressFragment
{
	/**
	 * Fired when the back button is pressed.
	 *
	 * @return Return True if the back press will be consumed, False if it will be passed on.
	 */
	boolean handleBackPress();
}
