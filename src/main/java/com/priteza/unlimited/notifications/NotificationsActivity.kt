/*
 * Hosts the notifications list by placing a NotificationsFragment inside the content container of
 * a toolbar layout. The toolbar's up button and the back key both close the activity, so leaving
 * never returns to an empty container.
 */
package com.priteza.unlimited.notifications

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class NotificationsActivity : AppCompatActivity() {

    //variables
    private lateinit var notificationsFragment: NotificationsFragment

    //widgets
    private lateinit var contentContainer: FrameLayout

    //vars
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This layout must contain both R.id.toolbar and R.id.contentContainer, since both are
        // looked up below.
        setContentView(R.layout.activity_ambassador)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)


        contentContainer = findViewById(R.id.contentContainer)


        val transaction = supportFragmentManager.beginTransaction()
        notificationsFragment = NotificationsFragment()
        transaction.replace(R.id.contentContainer, notificationsFragment)
        // This adds the fragment swap to the back stack, so a back press would first pop it;
        // onBackPressed finishes right after for that reason.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Finishing after the default handling closes the screen in one press instead of first
        // leaving an empty container.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow also closes the activity; the super call still runs and its result is
            // returned.
            finish()
        }

        return super.onOptionsItemSelected(item)
    }


}
