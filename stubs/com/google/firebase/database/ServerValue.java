// Stand-in for the Firebase Realtime Database SDK (not served here): only ServerValue.TIMESTAMP,
// the same placeholder map the real SDK has. Firestore stores it as the plain map it is.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP =
            Collections.unmodifiableMap(Collections.singletonMap(".sv", "timestamp"));

    private ServerValue() {
    }
}
