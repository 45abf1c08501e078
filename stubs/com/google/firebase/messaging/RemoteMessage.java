// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging only talks to Google's servers, which
// can't be reached here): a push as handed to FirebaseMessagingService.onMessageReceived by the StandInPushServer.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = new Notification(title, body);
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
