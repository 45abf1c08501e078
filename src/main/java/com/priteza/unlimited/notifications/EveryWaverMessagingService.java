/*
 * Keeps the device's Firebase Cloud Messaging token on the device and on the user's Firestore
 * record. When a new token is issued, onNewToken saves it in two preference files. It then takes
 * the user id from Firebase Auth or, failing that, from the saved user_id, and merges the token
 * into that user's wavers document. getSavedToken lets other code read the stored token back
 * without going through the service.
 */
package com.priteza.unlimited.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class EveryWaverMessagingService extends FirebaseMessagingService {







    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences prefs = getSharedPreferences("EveryWaver", MODE_PRIVATE);
        // The token has its own "user_token" file, which getSavedToken reads back; the screens read
        // it from "EveryWaver" under "user_token".
        SharedPreferences tokenPrefs = getSharedPreferences("user_token", MODE_PRIVATE);

       tokenPrefs.edit().putString("token",token).apply();
        prefs.edit().putString("user_token",token).apply();
        Map<String,String> tokenInfo = new HashMap<>();
        tokenInfo.put("token",token);
        // accountType comes from the saved account_type and falls back to "free" when none is
        // stored.
        tokenInfo.put("accountType",prefs.getString("account_type","free"));
        tokenInfo.put("deviceType","Android");
        String uid = "";
        try {
            if (FirebaseAuth.getInstance().getCurrentUser()!=null){
                uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            }else{
                uid = prefs.getString("user_id","");
            }
            // An empty uid means there is no signed-in or saved user, so nothing is written to
            // Firestore.
            if (!uid.isEmpty()&&uid!=null){
                // SetOptions.merge() adds or overwrites only these three fields and keeps the rest
                // of the user's document.
                FirebaseFirestore.getInstance().collection("wavers").document(uid).set(tokenInfo, SetOptions.merge());
            }
        }catch (NullPointerException npe){
            // the token stays saved on the device only
        }
    }


    private void sendTokenToServer() {

    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

    }


    /**
     * Returns "empty" when onNewToken has never stored a token on this device.
     */
    public static String getSavedToken(Context context) {
        return context.getSharedPreferences("user_token", MODE_PRIVATE).getString("token", "empty");
    }

}
