/*
 * Handles a shown interstitial's full-screen events. Dismissing the ad finishes the loader's
 * activity, and show or show-failure events do nothing.
 */
package com.priteza.unlimited.comments

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class AdFullScreenCallback(private val loader: InterstitialLoader) : FullScreenContentCallback() {
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    override fun onAdShowedFullScreenContent() {}
    override fun onAdDismissedFullScreenContent() {
        loader.activity.finish()
    }
}
