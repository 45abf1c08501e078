// Stand-in for the Google Mobile Ads SDK (no served play-services-ads version has the API the app uses, and no ad
// can be had here). An ad error; it carries nothing (the app reads none of it).
package com.google.android.gms.ads;

public class AdError {
}
