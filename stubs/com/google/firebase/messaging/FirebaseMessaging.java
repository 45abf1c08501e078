// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the real one only talks to Google's servers, which
// can't be reached here): getToken gives this installation's token, made once and kept in the app's own storage
// (see StandInPushServer), as a Task completed later on the main looper. Only the members the app calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, StandInPushServer::installationToken);
    }
}
