// Stand-in for the Google Mobile Ads SDK (no served play-services-ads version has the API the app uses, and no ad
// can be had here). The error of a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
