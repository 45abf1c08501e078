/*
 * Shows a single WordpressFragment under a toolbar whose home icon works as an up button. onCreate
 * inflates the layout, installs the toolbar as the action bar, and then places the fragment in the
 * content container through a transaction that is also added to the back stack. The back button
 * and the home arrow both end the activity.
 */
package com.priteza.unlimited.providers.wordpress.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class WordpressActivity : AppCompatActivity() {
    private lateinit var wordpressFragment: WordpressFragment
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wordpress)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        wordpressFragment = WordpressFragment()
        fragmentTransaction.replace(R.id.contentContainer, wordpressFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()

    }

    override fun onBackPressed() {
        // The fragment transaction is on the back stack, so super pops the fragment. finish() then
        // closes the activity in the same press.
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow closes the activity. The item still falls through to super, and
            // super's result is returned.
            android.R.id.home -> this.finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
