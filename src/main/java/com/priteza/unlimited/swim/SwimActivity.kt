/*
 * Sets up the toolbar with an up button and a title derived from the TAG extra. It adds one
 * SwimFragment only on first creation; after recreation the fragment manager restores it. An
 * absent extra is treated as an empty tag.
 */
package com.priteza.unlimited.swim

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

/**
 * Hosts SwimFragment; the "TAG" extra (a post tag, or none for all untagged posts) is passed on as
 * its "TAG" argument.
 */
class SwimActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_swim)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val tag = intent.getStringExtra("TAG") ?: ""
        // For example, tag "beach" titles the screen "#beach", and an empty tag shows "Explore".
        supportActionBar?.title = if (tag.isNotEmpty()) "#$tag" else "Explore"

        if (savedInstanceState == null) {
            val swimFragment = SwimFragment()
            // The empty-string default is passed on too, so the fragment always receives a TAG
            // argument.
            swimFragment.arguments = Bundle().apply { putString("TAG", tag) }
            supportFragmentManager.beginTransaction()
                .replace(R.id.contentContainer, swimFragment)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
