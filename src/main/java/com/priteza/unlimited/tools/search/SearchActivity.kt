/*
 * Hosts the wavers search screen: it sets up a toolbar with an up arrow and places a
 * SearchWaversFragment in the content container, which loads and filters the list. Both the up
 * arrow and the back key finish the activity.
 */
package com.priteza.unlimited.tools.search

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class SearchActivity : AppCompatActivity() {

    private lateinit var contentContainer: FrameLayout
    private lateinit var searchFragment: SearchWaversFragment
    private lateinit var toolbar: androidx.appcompat.widget.Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.priteza.unlimited.R.layout.activity_ambassador)


        toolbar = findViewById(com.priteza.unlimited.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(com.priteza.unlimited.R.id.contentContainer)


        // The fragment is added in a back-stack transaction, so the back key first pops it before
        // onBackPressed finishes.
        val transaction = supportFragmentManager.beginTransaction()
        searchFragment = SearchWaversFragment()
        transaction.replace(com.priteza.unlimited.R.id.contentContainer, searchFragment)
        transaction.addToBackStack(null)
        transaction.commit()

    }

    /**
     * super pops the fragment transaction, and finish then closes the activity, so a single back
     * press leaves the screen instead of only emptying the container.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen, and the item is still passed to super afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
