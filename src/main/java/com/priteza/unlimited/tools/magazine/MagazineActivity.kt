/*
 * Hosts a single MagazineFragment under a toolbar with an Up button and, for free-tier users,
 * shows an interstitial ad when the screen is left. The ad starts loading as soon as the activity
 * is created. The load callback stores the ad in interstitial and attaches a dismiss handler that
 * finishes the activity. Both Back and Up go through showInterstitial, which reads account_value
 * from the EveryWaver preferences to choose between showing the ad and finishing at once.
 */
package com.priteza.unlimited.tools.magazine

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.priteza.unlimited.R

class MagazineActivity : AppCompatActivity() {
    private lateinit var magazineFragment: MagazineFragment
    private lateinit var contentContainer: FrameLayout
    /**
     * Null until the load callback succeeds, and set back to null when a load fails.
     */
    var interstitial: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // Loading is asynchronous, so calling it before setContentView only gives the ad a head
        // start; nothing here waits for it.
        loadAd()

        setContentView(R.layout.activity_magazine)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)

        var fragmentTransaction = supportFragmentManager.beginTransaction()
        magazineFragment = MagazineFragment();
        fragmentTransaction.replace(R.id.contentContainer, magazineFragment)
        // Because the transaction is on the back stack, the first Back press pops the fragment
        // before showInterstitial runs.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitial()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                showInterstitial()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this,getString(R.string.library_interstitial_id), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitial = ad
                // Dismissing the ad is what closes the screen, so finish() lives here rather than
                // in showInterstitial.
                interstitial?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                    }
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error
                interstitial = null;
            }
        })

    }

    private fun showInterstitial(){
        var sharedPref = getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        var acctValue = sharedPref.getInt("account_value", 0)
        // account_value defaults to 0 when it was never written, so users with no stored value
        // count as free tier. AddProductsFragment.updateAccount stores 2, which skips the ad and
        // finishes directly.
        if(acctValue == 0){ //Free tier
            if (interstitial != null) {
                interstitial?.show(this)
            }else{
                finish()
            }
        }else{
            finish()
        }
    }
}
