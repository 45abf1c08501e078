// Stand-in for the Firebase Realtime Database SDK (not served here): only ServerValue.TIMESTAMP,
// the same placeholder map the real SDK has. The Firestore stand-in stores it as the server time.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP =
            Collections.unmodifiableMap(Collections.singletonMap(".sv", "timestamp"));

    private ServerValue() {
    }
}
