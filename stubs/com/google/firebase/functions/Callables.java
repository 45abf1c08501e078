// Part of the Cloud Functions for Firebase stand-in: the app's callable functions, run locally.
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.StandInPushServer;

import java.util.Collections;
import java.util.Map;

final class Callables {
    private Callables() {}

    static Object run(String name, Object data) throws FirebaseFunctionsException {
        if ("sendNotification".equals(name)) return sendNotification(data);
        throw new FirebaseFunctionsException("NOT_FOUND");
    }

    /** {token, title, body, postid}: a notification push with data {postid} to the device holding the token. */
    private static Object sendNotification(Object data) throws FirebaseFunctionsException {
        if (!(data instanceof Map)) throw new FirebaseFunctionsException("INVALID_ARGUMENT");
        Map<?, ?> args = (Map<?, ?>) data;
        String token = string(args, "token");
        if (token.isEmpty()) throw new FirebaseFunctionsException("The registration token is not a valid FCM registration token");
        if (!StandInPushServer.send(token, string(args, "title"), string(args, "body"), Collections.singletonMap("postid", string(args, "postid")))) {
            throw new FirebaseFunctionsException("Requested entity was not found.");
        }
        return "projects/" + FirebaseApp.getInstance().getOptions().getProjectId()
                + "/messages/" + Long.toHexString(System.nanoTime());
    }

    private static String string(Map<?, ?> args, String key) {
        Object value = args.get(key);
        return value == null ? "" : value.toString();
    }
}
