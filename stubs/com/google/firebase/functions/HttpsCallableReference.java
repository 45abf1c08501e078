// Stand-in for Cloud Functions for Firebase's HttpsCallableReference (firebase-functions is not served): a named
// callable function of the FirebaseFunctions stand-in.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) { this.name = name; }

    public Task<HttpsCallableResult> call(Object data) { return FirebaseFunctions.later(name, data); }
}
