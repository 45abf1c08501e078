// Part of the Firebase Cloud Messaging stand-in (Google's push servers can't be reached here): what the server side
// does for this app. It makes this installation's token once (random, kept in the app's SharedPreferences file
// "firebase_messaging_standin", announced to the manifest's messaging service through onNewToken), shared by
// FirebaseMessaging and FirebaseInstanceId; and it delivers pushes sent by the Functions stand-in: a push to this
// installation's token reaches the messaging service's onMessageReceived, a push to another device's token that tests
// registered is only recorded. Every delivered push is kept in a list the tests read (through PushTestHooks, a helper
// of their own in this package). Call on the main thread.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInPushServer {
    private static final String PREFS = "firebase_messaging_standin";
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final SecureRandom RANDOM = new SecureRandom();
    static final List<Push> delivered = new ArrayList<>();      // package-private for PushTestHooks
    static final Set<String> otherDevices = new HashSet<>();    // tokens of other devices, registered by tests

    private StandInPushServer() {}

    /** A push as the server delivered it. */
    public static final class Push {
        public final String token, title, body;
        public final Map<String, String> data;

        Push(String token, String title, String body, Map<String, String> data) {
            this.token = token;
            this.title = title;
            this.body = body;
            this.data = Collections.unmodifiableMap(new HashMap<>(data));
        }
    }

    /** This installation's token, made and announced through onNewToken the first time it is asked for. */
    public static String installationToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = random(22) + ":APA91b" + random(134);
            prefs.edit().putString("token", token).commit();
            String fresh = token;
            new Handler(Looper.getMainLooper()).post(() -> FirebaseMessagingService.deliver(context, s -> s.onNewToken(fresh)));
        }
        return token;
    }

    /**
     * Delivers a notification push (title, body) with the data to the device holding the token. Returns false,
     * delivering nothing, when no device holds the token.
     */
    public static boolean send(String token, String title, String body, Map<String, String> data) {
        boolean own = token.equals(installationToken());
        if (!own && !otherDevices.contains(token)) return false;
        delivered.add(new Push(token, title, body, data));
        if (own) {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            RemoteMessage message = new RemoteMessage();
            new Handler(Looper.getMainLooper()).post(() -> FirebaseMessagingService.deliver(context, s -> s.onMessageReceived(message)));
        }
        return true;
    }

    private static String random(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) s.append(TOKEN_CHARS.charAt(RANDOM.nextInt(TOKEN_CHARS.length())));
        return s.toString();
    }
}
