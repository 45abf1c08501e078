/*
 * Hosts the featured-post submission screen. It inflates the ambassador layout, makes the toolbar
 * the action bar with an up arrow, and places one AmbassadorFragment in the content container. The
 * back key and the toolbar up button both end the activity, so leaving never lands on an empty
 * container.
 */
package com.priteza.unlimited.tools.ambassador

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.priteza.unlimited.R

class AmbassadorActivity : AppCompatActivity() {

    private lateinit var ambassadorFragment: AmbassadorFragment
    private lateinit var contentContainer: FrameLayout

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        contentContainer = findViewById(R.id.contentContainer)

        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        ambassadorFragment = AmbassadorFragment()
        transaction.replace(R.id.contentContainer, ambassadorFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * super pops the fragment that onCreate added to the back stack. finish follows so that one
     * press closes the screen instead of leaving the container blank.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
