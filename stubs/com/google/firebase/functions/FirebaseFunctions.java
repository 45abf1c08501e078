// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions is not served, and the
// functions can't be reached here). It runs the app's one callable function, "sendNotification", locally: it
// delivers a push (notification title and body, data postid) through the messaging stand-in
// (com.google.firebase.messaging.StandInPushServer) to the device holding data["token"] and returns the message
// name as a String. Results come back as Tasks completed later on the main looper. Only the members the app calls.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() { return INSTANCE; }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(name); }

    /** Runs the function on a later turn of the main looper and completes the returned task with its outcome. */
    static Task<HttpsCallableResult> later(String name, Object data) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> new HttpsCallableResult(Callables.run(name, data)));
    }
}
