package com.priteza.unlimited.admanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps one cached interstitial per screen in static fields. A slot stays null until its load
 * succeeds, and a failed load sets it back to null.
 */
public class AdManager {
    private static InterstitialAd generalAd;
    private static InterstitialAd postDetailAd;
    private static InterstitialAd profileAd;


    private static InterstitialAd videosAd;

    private static InterstitialAd swimAd;
    private static InterstitialAd rankingsAd;
    private static InterstitialAd battleAd;
    private static InterstitialAd progressLogAd;
    private static InterstitialAd brushSessionAd;
    private static InterstitialAd wolfTrackerAd;

    private static AdManager singleton;

    /**
     * Created lazily on first call. The ad slots are static, so every instance sees the same ads.
     */
    public static AdManager getInstance() {
        if (singleton == null) {
            singleton = new AdManager();
        }
        return singleton;
    }

    /**
     * Loads are asynchronous, so each slot is still null when this returns. Callers must
     * null-check the getters before showing an ad.
     */
    public static void preloadAds (Context context) {

        InterstitialAd.load(context, "YOUR_GENERAL_AD_UNIT_ID",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        generalAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing on failure means a getter never returns an ad from an earlier
                        // load once a newer request for the same slot has failed.
                        generalAd = null;
                    }
                });

        InterstitialAd.load(context, "YOUR_POST_DETAIL_AD_UNIT_ID",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        postDetailAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        postDetailAd = null;
                    }
                });

        InterstitialAd.load(context, "YOUR_PROFILE_AD_UNIT_ID",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        profileAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        profileAd = null;
                    }
                });




        InterstitialAd.load(context, "YOUR_VIDEOS_AD_UNIT_ID",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        videosAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        videosAd = null;
                    }
                });


        InterstitialAd.load(context, "YOUR_VIDEOS_AD_UNIT_ID",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        wolfTrackerAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        wolfTrackerAd = null;
                    }
                });



        AdRequest adRequestSwim = new AdRequest.Builder().build();
        AdRequest adRequestDashboard = new AdRequest.Builder().build();
        AdRequest adRequestBattles = new AdRequest.Builder().build();
        AdRequest adRequestProgressLog = new AdRequest.Builder().build();
        AdRequest adRequestBrushSession = new AdRequest.Builder().build();

    }

    /**
     * Returns the same slot as getGeneralAd.
     */
    public static InterstitialAd getAd () {
        return generalAd;
    }

    /**
     * Getters leave the ad in its slot after returning it. To get a new ad after showing one, call
     * the matching refresh method.
     */
    public static InterstitialAd getGeneralAd() {
        return generalAd;
    }

    public static InterstitialAd getPostDetailAd() {
        return postDetailAd;
    }

    public static InterstitialAd getProfileAd() { return profileAd; }


    public static InterstitialAd getVideosAd() { return videosAd; }


    public static InterstitialAd getSwimAd() { return swimAd; }


    public static InterstitialAd getRankingsAd() {
        return rankingsAd;
    }


    public static InterstitialAd getBattleAd() {
        return battleAd;
    }


    public static InterstitialAd getProgressLogAd() {
        return progressLogAd;
    }

    public static InterstitialAd getBrushSessionAd() {
        return brushSessionAd;
    }


    public static InterstitialAd getWolfTrackerAd() { return wolfTrackerAd; }

    /**
     * Replaces the post detail slot asynchronously. The previous ad stays available until the
     * callback fires, and a failed load clears the slot.
     */
    public static void refreshPostDetailAd(Context context) {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, "YOUR_POST_DETAIL_AD_UNIT_ID",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        postDetailAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        postDetailAd = null;
                    }
                });
    }

    /**
     * Same pattern as refreshPostDetailAd, for the profile slot.
     */
    public static void refreshProfileAd(Context context) {

        AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(context, "YOUR_PROFILE_AD_UNIT_ID",
                    adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            profileAd = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            profileAd = null;
                        }
                    });

    }

    /**
     * Same pattern as refreshPostDetailAd, for the videos slot.
     */
    public static void refreshVideosAd(Context context) {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, "YOUR_VIDEOS_AD_UNIT_ID",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        videosAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        videosAd = null;
                    }
                });

    }

    /**
     * Same pattern as refreshPostDetailAd, for the wolf tracker slot.
     */
    public static void refreshWolfTrackerAd(Context context) {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, "YOUR_WOLF_TRACKER_AD_UNIT_ID",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        wolfTrackerAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        wolfTrackerAd = null;
                    }
                });

    }



}
