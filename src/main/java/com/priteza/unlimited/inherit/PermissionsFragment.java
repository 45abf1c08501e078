package com.priteza.unlimited.inherit;

/**
 * A fragment must implement this interface to get permissions. This must be implemented with the fragment itself.
 */
public interface PermissionsFragment
{
	/**
	 * All required permissions of the fragment.
	 *
	 * @return Required permission ids retrieved from {@link android.Manifest.permission}.
	 */
	String[] requiredPermissions();
}
