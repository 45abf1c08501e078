/*
 * Stores a loaded interstitial in the activity's interstitial field and attaches
 * AdFullScreenCallback, which finishes that activity when the ad is dismissed. A failed load sets
 * the field to null.
 */
package com.priteza.unlimited.comments

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoader(internal val activity: AddCommentActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.interstitial = interstitialAd
        activity.interstitial?.fullScreenContentCallback = AdFullScreenCallback(this)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        activity.interstitial = null
    }

}
