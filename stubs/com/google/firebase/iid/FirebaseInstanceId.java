// Stand-in for Firebase Instance ID (firebase-iid only talks to Google's servers, which can't be reached here):
// getInstanceId gives this installation's messaging token, the same one FirebaseMessaging.getToken gives (see
// com.google.firebase.messaging.StandInPushServer), as a Task completed later on the main looper.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.StandInPushServer;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            String token = StandInPushServer.installationToken();
            return () -> token;
        });
    }
}
