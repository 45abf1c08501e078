// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the real one only talks to Google's servers, which
// can't be reached here): getToken gives this installation's token, made once and kept in the app's own storage
// (see StandInPushServer), as a Task completed later on the main looper. Only the members the app calls.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(StandInPushServer.installationToken()));
        return source.getTask();
    }
}
