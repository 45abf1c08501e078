// Stand-in for the Google Mobile Ads SDK (no served play-services-ads version has the API the app uses, and no ad
// can be had here). Callbacks of an ad load.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
