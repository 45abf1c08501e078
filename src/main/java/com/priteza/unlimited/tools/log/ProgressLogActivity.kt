/*
 * Shows the progress log for one user inside a toolbar screen and, when the user leaves, may show
 * a full-screen interstitial ad first. onCreate starts loading the ad, then builds a LogFragment
 * that carries the "userid" extra and commits it. Back and up both go through showInterstitial.
 * When the ad is shown, the screen closes in the ad's dismiss callback; otherwise showInterstitial
 * closes the activity directly.
 */
package com.priteza.unlimited.tools.log

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.priteza.unlimited.R

class ProgressLogActivity : AppCompatActivity() {
    private lateinit var toolbar : Toolbar
    private lateinit var contentContainer : FrameLayout

    private lateinit var logFragment: LogFragment

    var userid = ""
    /**
     * Stays null until the load callback delivers an ad, and is set back to null after a failed
     * load; showInterstitial checks it before showing.
     */
    var interstitial: InterstitialAd? = null

    public override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // Loading runs asynchronously, and its result reaches interstitial only through the
        // callback in loadAd.
        loadAd()

        setContentView(R.layout.activity_progress_log)

        //Set up your view.
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)

        //Set up the fragment.
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()

        // The launching intent must carry a "userid" extra, and the !! throws if it is missing;
        // the value is passed on to the fragment in its arguments bundle.
        userid = intent.getStringExtra("userid")!!

        logFragment = LogFragment()

        val bundle = Bundle()
        bundle.putString("userid", userid)
        logFragment.arguments = bundle

        fragmentTransaction.replace(R.id.contentContainer, logFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super first pops the log fragment off the back stack; showInterstitial then either shows
        // the ad or finishes.
        showInterstitial()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            showInterstitial()
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this,getString(R.string.progress_log_interstitial_id), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitial = ad

                // Finishing from the dismiss callback closes the screen only after the user has
                // closed the ad.
                interstitial?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        finish()
                    }

                    override fun onAdShowedFullScreenContent() {
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    }
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitial = null
            }
        })
    }

    // free accounts see the ad before leaving; the activity finishes once it is dismissed
    private fun showInterstitial() {
        val prefs = this.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val accountValue: Int = prefs.getInt("account_value", 0)
        // An account_value of 0, which is also the default when the preference is absent, marks a
        // free account; any other value, or no loaded ad, finishes the activity at once.
        if (accountValue == 0 && interstitial != null) {
            if (interstitial != null) interstitial?.show(this)
        } else {
            finish()
        }
    }
}
