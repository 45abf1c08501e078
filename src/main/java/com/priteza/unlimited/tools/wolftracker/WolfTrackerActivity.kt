/*
 * Hosts WolfTrackerFragment under a toolbar and may show an interstitial ad as the user leaves.
 * onCreate starts the ad load, and its callback stores the ad in interstitial or clears it on
 * failure. Both the back press and the toolbar up arrow go through showInterstitial. That method
 * reads an int from the "EveryWaver" preferences; when it is 0 and an ad is loaded, the ad is
 * shown and the activity finishes once it is dismissed, otherwise the activity finishes at once.
 */
package com.priteza.unlimited.tools.wolftracker

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.priteza.unlimited.R

class WolfTrackerActivity : AppCompatActivity() {

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var wolfTrackerFragment: WolfTrackerFragment
    private lateinit var contentContainer: android.widget.FrameLayout
    /**
     * Stays null until onAdLoaded runs, and is set back to null when loading fails;
     * showInterstitial treats null as no ad and finishes directly.
     */
    var interstitial: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The load is asynchronous, so leaving before onAdLoaded runs finds interstitial still
        // null.
        loadAd()
        setContentView(R.layout.activity_ambassador)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        supportFragmentManager.beginTransaction().apply {
            wolfTrackerFragment = WolfTrackerFragment()
            replace(R.id.contentContainer, wolfTrackerFragment)
            // Because the transaction is on the back stack, the default back handling in
            // onBackPressed pops this fragment.
            addToBackStack(null)
            commit()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitial()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The home id is the up arrow enabled in onCreate, so it takes the same ad-or-finish path
        // as back before the default handling runs.
        if (item.itemId == android.R.id.home) {
            showInterstitial()
        }

        return super.onOptionsItemSelected(item)
    }

    fun loadAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this,getString(R.string.wolf_tracker_interstitial_id), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {

                interstitial = null
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                interstitial = ad

                // Dismissing the ad is what finishes the activity on this path; when showing
                // fails, nothing finishes it here.
                interstitial?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) { }

                    override fun onAdShowedFullScreenContent() {}
                }

            }
        })
    }

    private fun showInterstitial() {
        val editor = this.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        // A missing key reads as 0, which means the ad path; any other stored value skips the ad.
        val hasPremium = editor.getInt("account_value",  0)
        if(hasPremium == 0) {
            if (interstitial != null) {
                interstitial?.show(this)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }
}
