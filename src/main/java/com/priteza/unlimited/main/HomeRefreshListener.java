package com.priteza.unlimited.main;

/**
 * Single callback signalling that the home feed can reload.
 */
public interface HomeRefreshListener {

    public void onReadyToRefresh();

}
