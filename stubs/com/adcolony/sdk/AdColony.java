// Stand-in for the AdColony SDK (com.adcolony:sdk is not served, and its ad server can't be reached here):
// configure does nothing and answers false, as the real SDK does when it cannot configure.
package com.adcolony.sdk;

import android.app.Application;

public class AdColony {
    public static boolean configure(Application application, String appId, String... zoneIds) { return false; }
}
