/*
 * Hosts RewardsFragment inside the contentContainer of the activity_ambassador layout, under a
 * toolbar used as the action bar with an up arrow. The fragment is added in onCreate through a
 * back-stack transaction. Back and up both leave the screen: back pops that entry and then
 * finishes, while up finishes directly.
 */
package com.priteza.unlimited.tools.rewards

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class RewardsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var rewardsFragment: RewardsFragment
    private lateinit var contentContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        contentContainer = findViewById(R.id.contentContainer)
        val transaction = supportFragmentManager.beginTransaction()
        rewardsFragment = RewardsFragment()
        transaction.replace(R.id.contentContainer, rewardsFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        // Super pops the fragment entry added in onCreate. Calling finish keeps the activity from
        // staying open with an empty container.
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
