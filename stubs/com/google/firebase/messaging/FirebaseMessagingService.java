// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging only talks to Google's
// servers, which can't be reached here): the Service base class the app's messaging service extends. The
// StandInPushServer hands it new tokens and pushes for this device by creating the service the manifest declares
// for com.google.firebase.MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.function.Consumer;

public class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    /** Creates the manifest's messaging service on the application context and calls it; nothing if none is declared. */
    static void deliver(Context context, Consumer<FirebaseMessagingService> call) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w("FirebaseMessaging", "No service declared for " + ACTION_MESSAGING_EVENT + "; dropped");
            return;
        }
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) Class.forName(services.get(0).serviceInfo.name, true, context.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create " + services.get(0).serviceInfo.name, e);
        }
        service.attachBaseContext(context);
        call.accept(service);
    }
}
