// Stand-in for the Google Mobile Ads SDK (no served play-services-ads version has the API the app uses, and no ad
// can be had here). An ad error: code and message.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
