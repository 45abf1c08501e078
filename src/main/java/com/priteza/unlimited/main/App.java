/*
 * Application subclass that sets up Google Mobile Ads, Firebase, OneSignal, AdColony, AppLovin and
 * Audience Network at process start, loads the digital font, and holds static state that screens
 * share: preference key names, like and rating lists, brush session flags and timing, and one
 * MediaPlayer. Opened OneSignal notifications go through NotificationHandler, which picks
 * MainActivity or a web view. Static helpers play short sounds, slide views in or out, and reset
 * the brush session. All of it lasts only as long as the process.
 */
package com.priteza.unlimited.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;

import androidx.core.content.res.ResourcesCompat;
import androidx.multidex.MultiDexApplication;

import com.adcolony.sdk.AdColony;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.priteza.unlimited.R;
import com.priteza.unlimited.tools.brushsession.BrushSessionTimer;

import java.util.ArrayList;

import org.json.JSONObject;

public class App extends MultiDexApplication {
    public static final String PREF_LOCATION = "EveryWaver";

    public static final String PREF_KEY_USER_ID = "user_id";
    public static final String PREF_KEY_USERNAME = "user_name";
    public static final String PREF_KEY_USER_TOKEN = "user_token";
    public static final String PREF_KEY_PROFILE_PHOTO_URL = "profile_photo_url";
    public static final String PREF_KEY_FIRSTNAME = "first_name";
    public static final String PREF_KEY_LASTNAME = "last_name";
    public static final String PREF_KEY_BRUSH_START = "brush_start";
    public static final String PREF_KEY_BRUSH_MESSAGE = "brush_message";
    public static final String PREF_KEY_ACCOUNT_TYPE = "account_type";
    public static final String PREF_KEY_ACCOUNT_VALUE = "account_value";
    public static final String PREF_KEY_PATTERN = "wave_pattern";
    public static final String PREF_KEY_WOLF_DATE = "wolf_date";
    public static final String PREF_KEY_NO_FOLLOWING = "no_following";
    public static final String PREF_KEY_INSTAGRAM_USERNAME = "instagram_username";
    public static final String PREF_KEY_BRUSH_BACKGROUNDED = "brush_backgrounded";
    public static final String PREF_KEY_BRUSH = "brush";

    /**
     * Replaced with new empty lists in onCreate, so their contents never survive a process
     * restart.
     */
    public static ArrayList<String> likes;
    public static ArrayList<String> ratings;

    /**
     * Loaded once in onCreate and shared, so callers reuse one Typeface instead of loading the
     * font each time.
     */
    public static Typeface digitalFont;

    public static boolean isInBackground = false;
    /**
     * These start false as static defaults; clearBrushSessionData sets active, paused and complete
     * to false, true and false.
     */
    public static boolean brushSessionActive;
    public static boolean brushSessionPaused;
    public static boolean brushSessionComplete;

    /**
     * Null until a play helper first runs; afterwards it refers to the last sound started, even
     * after that sound has finished.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Not touched by clearBrushSessionData, so a chosen session length carries over to the next
     * session.
     */
    public static int sessionLengthMinutes;

    /**
     * entireLength, the three part lengths, currentStep and elapsedSeconds are all zeroed by
     * clearBrushSessionData.
     */
    public static int entireLength;
    public static int part1length;
    public static int part2length;
    public static int part3length;
    public static int currentStep;
    public static long elapsedSeconds;

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this);

        /* Initialize Firebase */

        FirebaseApp.initializeApp(this);

        /* Initialize OneSignal Push Notification */

        if (!TextUtils.isEmpty(getString(R.string.onesignal_app_id))) {
            // Skipped when the app id resource is empty, and then NotificationHandler is never
            // registered.
            OneSignal.init(this, getString(R.string.onesignal_google_project_number), getString(R.string.onesignal_app_id), new NotificationHandler());
        }

        /* Initialize AdColony */
        AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID_1", "YOUR_ADCOLONY_ZONE_ID_2");

        /* Initialize App Lovin */
        AppLovinSdk.initializeSdk(this);

        /* Initialize Facebook Audience Network SDK */
        AudienceNetworkAds.initialize(this);

        digitalFont = ResourcesCompat.getFont(this, R.font.digital);

        likes = new ArrayList<>();
        ratings = new ArrayList<>();
    }

    /**
     * Non-static inner class so it can use App.this as the Context for starting activities.
     */
    private class NotificationHandler implements OneSignal.NotificationOpenedHandler {
        /**
         * Handles a notification being opened.
         *
         * @param result The message and any extra data the notification had.
         */
        @Override
        public void notificationOpened(final OSNotificationOpenResult result) {
            // Any Throwable, such as a NullPointerException from a missing payload, is caught and
            // only printed, so a malformed notification does not end the process.
            try {
                JSONObject data = result.notification.payload.additionalData;
                String customKey = null;
                if (data != null) {
                    // optString with a null fallback leaves customKey null when the url key is
                    // absent.
                    customKey = data.optString("url", null);
                }

                String openURL = result.notification.payload.launchURL;

                // A url in additional data wins over launchURL, and with neither MainActivity
                // opens; a payload with both uses the url value and passes false as the third
                // argument, while launchURL alone passes true.
                if (customKey == null && openURL == null) {
                    // Open Main Activity
                    if (!result.notification.isAppInFocus) {
                        // Only reached when the app is not in focus, so an in-focus tap with no
                        // URL starts nothing.
                        Intent mainIntent = new Intent(App.this, MainActivity.class);
                        // NEW_TASK is needed because an Application context has no task;
                        // REORDER_TO_FRONT brings an existing MainActivity forward instead of
                        // adding another.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(mainIntent);
                    }
                } else if (customKey != null) {
                    // Webview Activity
                    HolderActivity.startWebViewActivity(App.this, customKey, false, false, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else if (openURL != null) {
                    // Webview Activity
                    HolderActivity.startWebViewActivity(App.this, openURL, true, false, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Every sound helper stores its player in the shared static field, so only the latest one
     * stays referenced; the one it replaces is released first.
     */
    public static void playStepCompleteSound(Context context) {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context, R.raw.stepcomplete);
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    public static void playRateSound(Context context) {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context, R.raw.ratepop);
        mediaPlayer.start();
    }

    public static void playLikeSound(Context context) {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context, R.raw.lilepop);
        mediaPlayer.start();
    }

    public static void playWolfSound(Context context) {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context, R.raw.wolfhowl);
        mediaPlayer.start();
    }

    public static void playSessionCompleteSound(Context context) {
        // End Session Sound
        if (mediaPlayer != null) mediaPlayer.release();
        // Same release-then-create order as the other helpers, so this sound cuts off any sound
        // still playing.
        mediaPlayer = MediaPlayer.create(context, R.raw.sessioncomplete);
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    public static void slideUpView(final View view) {
        // Made visible first so the animation is drawn; a 200 px tall view starts at +200 and
        // moves up to 0 over 500 ms, while a view not yet laid out has height 0 and does not
        // visibly move.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                view.getHeight(),  // fromYDelta
                0);                // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    public static void slideDownView(final View view) {
        // Mirror of slideUpView: translates from 0 down to +getHeight over 500 ms and keeps that
        // offset.
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,                 // fromYDelta
                view.getHeight()); // toYDelta
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }

    /**
     * Returns every session field to a fresh state, with brushSessionPaused set to true so a
     * cleared session reads as paused, then calls BrushSessionTimer.resetTimer last.
     */
    public static void clearBrushSessionData() {
        part1length = 0;
        part2length = 0;
        part3length = 0;
        entireLength = 0;
        elapsedSeconds = 0;
        currentStep = 0;

        brushSessionActive = false;
        brushSessionPaused = true;
        brushSessionComplete = false;

        BrushSessionTimer.resetTimer();
    }
}
