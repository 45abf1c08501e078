// Stand-in for the Google Mobile Ads SDK (no served play-services-ads version has the API the app uses, and no ad
// can be had here). An ad request; it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
