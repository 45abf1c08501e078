// Stand-in for the Google Mobile Ads SDK (no served play-services-ads version has the API the app uses, and no ad
// can be had here). Callbacks of a shown full-screen ad; no ad is ever shown here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}
