/*
 * Callback with a single method, called when a profile is ready to refresh.
 */
package com.priteza.unlimited.profile;

public interface ProfileRefreshListener {

    public void onReadyToRefresh();

}
