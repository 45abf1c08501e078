/*
 * Shows a single YoutubeFragment under a toolbar and passes it the playlist the activity was
 * started with. onCreate reads the "playlist" and "title" extras from the launching intent. It
 * puts the title in the action bar and hands the playlist to the fragment through its arguments
 * bundle. Both the Up button and a back press end the activity.
 */
package com.priteza.unlimited.providers.youtube.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.priteza.unlimited.R

class YouTubeActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var youtubeFragment: YoutubeFragment
    private var playlist: String = ""
    private var titleText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Enable the Up button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The !! means the launching intent must carry both the "playlist" and "title" string
        // extras, or onCreate throws a NullPointerException.
        playlist = intent.getStringExtra("playlist")!!
        titleText = intent.getStringExtra("title")!!
        supportActionBar?.title = titleText

        contentContainer = findViewById(R.id.contentContainer)

        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

        youtubeFragment = YoutubeFragment()
        val args = Bundle().apply {
            putString("playlist", playlist)
        }
        youtubeFragment.arguments = args
        fragmentTransaction.replace(R.id.contentContainer, youtubeFragment)
        // With this transaction on the back stack, the first back press pops the fragment instead
        // of going straight to the system.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()

    }

    /**
     * The framework's handling runs first, which may only pop the fragment transaction. finish()
     * then closes the activity, so the user never sees an empty container.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item!!.itemId == android.R.id.home) { // handle close button click here
            finish() // close this activity and return to preview activity (if there is any)
        }
        return super.onOptionsItemSelected(item)
    }
}
