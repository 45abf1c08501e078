/*
 * Hosts a RankingsFragment in the content container and places an interstitial ad between the user
 * leaving this screen and the activity closing. onCreate starts the ad load before it sets up the
 * toolbar and commits the fragment. The load callback stores the ad in interstitial, or null on
 * failure. Back and the toolbar's up button both go through showInterstitial, which finishes at
 * once unless the account_value preference is 0 and an ad has loaded; in that case the ad's
 * dismiss callback calls finish instead.
 */
package com.priteza.unlimited.tools.rankings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.priteza.unlimited.R
import androidx.appcompat.app.AppCompatActivity

class RankingsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var rankingsFragment: RankingsFragment
    /**
     * Stays null until the load callback delivers an ad and is reset to null when loading fails;
     * showInterstitial reads null as "no ad, finish now".
     */
    var interstitial : InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)

        // The load is asynchronous, so if the user leaves before it completes, interstitial is
        // still null and the screen simply finishes.
        loadAd()
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        rankingsFragment = RankingsFragment()
        fragmentTransaction.replace(R.id.contentContainer, rankingsFragment)
        // Because this transaction is on the back stack, super.onBackPressed in onBackPressed pops
        // it before showInterstitial runs.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        showInterstitial()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This is the up arrow enabled in onCreate, and it takes the same ad-or-finish path as
            // back.
            android.R.id.home -> {

                showInterstitial()

            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun loadAd(){

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, getString(R.string.rankings_interstitial_id), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitial = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitial = interstitialAd

                // Closing a shown ad is what ends this activity, through finish in the dismiss
                // callback.
                interstitial?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {

                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                    }

                    override fun onAdShowedFullScreenContent() {

                    }
                }
            }
        })
    }

    private fun showInterstitial(){

        // A missing account_value reads as 0, so a user with no stored value gets the ad, while
        // any nonzero value finishes straight away.
        val sharedPreferences: SharedPreferences = getSharedPreferences("EveryWaver", MODE_PRIVATE)
        val accountValue = sharedPreferences.getInt("account_value", 0)

        if (accountValue == 0){
            if (interstitial != null){
                interstitial?.show(this)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }
}
