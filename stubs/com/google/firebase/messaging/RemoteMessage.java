// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging only talks to Google's servers, which
// can't be reached here): a push as handed to FirebaseMessagingService.onMessageReceived by the StandInPushServer.
// It carries nothing: the app's onMessageReceived reads nothing (the server records each push's title, body, data).
package com.google.firebase.messaging;

public class RemoteMessage {
    RemoteMessage() {}
}
