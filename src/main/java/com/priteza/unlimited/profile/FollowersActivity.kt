/*
 * Hosts FollowersFragment under a toolbar that has an up arrow. The profile_id and type extras
 * from the starting intent are passed on as the fragment's arguments. The fragment replaces
 * anything in contentContainer, and the transaction is added to the back stack. Both the back key
 * and the up arrow finish the activity.
 */
package com.priteza.unlimited.profile

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.priteza.unlimited.R

class FollowersActivity : AppCompatActivity() {
    private lateinit var contentContainer: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var followersFragment: FollowersFragment
    private var profileId = ""
    private var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)
        // These two values go straight into the fragment's arguments bundle, where the fragment
        // reads them back as strings.
        profileId = intent.getStringExtra("profile_id")
        type = intent.getStringExtra("type")
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)
        val ft = supportFragmentManager.beginTransaction()
        followersFragment = FollowersFragment()
        val bundle = Bundle()
        bundle.putString("profile_id", profileId)
        bundle.putString("type", type)
        followersFragment.arguments = bundle
        ft.replace(R.id.contentContainer ,followersFragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * super pops the back-stack entry added in onCreate; finish then closes the activity so the
     * empty container is not left showing.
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
