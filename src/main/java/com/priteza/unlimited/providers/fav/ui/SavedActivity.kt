/*
 * Opens the saved-items screen only for accounts whose stored level reaches AccountType.SPIN, and
 * shows an upgrade prompt otherwise. onCreate sets up the toolbar with an up arrow and reads the
 * level from private shared preferences. It then either mounts FavFragment in the content
 * container or calls showUpsellDialog. Both back and up close the whole activity.
 */
package com.priteza.unlimited.providers.fav.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.priteza.unlimited.AccountType
import com.priteza.unlimited.R
import com.priteza.unlimited.subscriptions.UpgradeActivity

class SavedActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer : FrameLayout
    /**
     * This and contentContainer are assigned only on the unlocked path of onCreate.
     */
    private lateinit var savedFragment: FavFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val sharedPreferences = getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        // A missing key reads as 0, and that value goes through the same comparison as a stored
        // one.
        val accountValue = sharedPreferences.getInt("account_value", 0)
        if (accountValue >= AccountType.SPIN.value) {
            contentContainer = findViewById(R.id.contentContainer)
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            savedFragment = FavFragment()
            fragmentTransaction.replace(R.id.contentContainer, savedFragment)
            // The transaction joins the back stack, so the first back press pops it through super
            // before finish runs.
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        } else {
            showUpsellDialog()
        }
    }

    fun showUpsellDialog() {
        val contentView =
            findViewById<ViewGroup>(android.R.id.content)
        // Inflated against the window's content view with attachToRoot false, so its layout params
        // resolve while the dialog, not the activity, becomes its parent.
        val view = LayoutInflater.from(this)
            .inflate(R.layout.upsell_dialog, contentView, false)
        val dialogTitle = view.findViewById<TextView>(R.id.tvUpsellDialogTitle)
        val dialogMessage = view.findViewById<TextView>(R.id.tvUpsellDialogMessage)
        val btnUpgrade = view.findViewById<Button>(R.id.btnUpgrade)
        // Set the upgrade click handler and texts for views
        btnUpgrade.setOnClickListener{
            startActivity(Intent(this, UpgradeActivity::class.java))
        }
        dialogTitle.text = "Feature Locked"
        dialogMessage.text = "Please upgrade to at least EveryWaver Pro to view your saved items! "
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        builder.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish runs after super, so one press closes the activity even when super only popped
        // the fragment transaction.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
