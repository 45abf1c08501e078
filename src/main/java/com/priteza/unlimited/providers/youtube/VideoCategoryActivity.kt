/*
 * Hosts a single VideoCategoryFragment under a toolbar with an up arrow. onCreate inflates the
 * activity_ambassador layout, which must contain the toolbar and contentContainer ids. It then
 * installs the fragment through a transaction that is added to the back stack. The back button and
 * the home arrow both close the screen.
 */
package com.priteza.unlimited.providers.youtube

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class VideoCategoryActivity : AppCompatActivity() {
    private lateinit var categoryFragment: VideoCategoryFragment
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ambassador)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        categoryFragment = VideoCategoryFragment()
        fragmentTransaction.replace(R.id.contentContainer, categoryFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        // super pops the fragment from the back stack. finish() then ends the activity in the same
        // press.
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow finishes the activity. The item is still passed on to super, and
            // super's result is returned.
            android.R.id.home -> this.finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
