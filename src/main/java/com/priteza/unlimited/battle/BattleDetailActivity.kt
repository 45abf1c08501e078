/*
 * Shows one Battle received in the launching intent by hosting a BattleDetailFragment, with a
 * toolbar menu that opens its comments. Both the back press and the toolbar Up button go through
 * showInterstitial, which either finishes at once or shows an interstitial ad. The `interstitial`
 * field ties the two ad paths together: loadAd fills it asynchronously from onCreate, and
 * showInterstitial reads it later. For a shown ad, the dismissal callback set in loadAd is what
 * closes the activity.
 */
package com.priteza.unlimited.battle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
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
import com.priteza.unlimited.model.Battle

class BattleDetailActivity : AppCompatActivity() {
    private lateinit var battle: Battle
    private lateinit var toolbar: Toolbar
    private lateinit var battleDetailFragment: BattleDetailFragment
    private lateinit var contentContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading is asynchronous, so `interstitial` stays null until onAdLoaded runs; leaving
        // before then takes the finish() branch in showInterstitial.
        loadAd()
        setContentView(R.layout.activity_ambassador)

        // The cast throws if the extra is missing or is not a Battle. The same object later goes
        // to the fragment and to the comments screen.
        battle = intent.getSerializableExtra("BATTLE") as Battle

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState != null) return

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // This field is assigned only on first creation; after recreation it stays uninitialized,
        // so reading it then would throw.
        battleDetailFragment = BattleDetailFragment()

        val args = Bundle()
        args.putSerializable("BATTLE", battle)
        battleDetailFragment.arguments = args
        fragmentTransaction.replace(R.id.contentContainer, battleDetailFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        showInterstitial()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_battle_comments, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            showInterstitial()
        }

        if (item.itemId == R.id.menu_comments){
            val intent = Intent(this, BattleCommentActivity::class.java)
            // The comments screen receives the battle under the key "post", not "BATTLE".
            intent.putExtra("post", battle)
            startActivity(intent)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * This stays null until a load succeeds and is reset to null when a load fails.
     */
    var interstitial : InterstitialAd? = null
    fun loadAd(){
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this,getString(R.string.battles_interstitial_id), adRequest, object : InterstitialAdLoadCallback(){
            override fun onAdLoaded(ad: InterstitialAd) {
                this@BattleDetailActivity.interstitial = ad
                this@BattleDetailActivity.interstitial?.fullScreenContentCallback =  object : FullScreenContentCallback() {
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {

                    }
                    override fun onAdDismissedFullScreenContent() {
                        // After showInterstitial shows the ad, closing the activity happens here,
                        // when the ad is dismissed.
                        this@BattleDetailActivity.finish()
                    }
                    override fun onAdShowedFullScreenContent() {

                    }
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                this@BattleDetailActivity.interstitial = null
            }
        })
    }

    // Accounts with value 0 see the loaded interstitial, which finishes the activity when dismissed
    private fun showInterstitial(){
        val sharedPref =  getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        // A missing key reads as 0, so an account with no stored value gets the ad path.
        val accountType = sharedPref!!.getInt("account_value", 0)

        if (accountType == 0) {
            if (this.interstitial != null) {
                // There is no finish() here; the dismissal callback set in loadAd finishes the
                // activity.
                this.interstitial!!.show(this)
            }else{
                finish()
            }
        }else{
            finish()
        }
    }
}
