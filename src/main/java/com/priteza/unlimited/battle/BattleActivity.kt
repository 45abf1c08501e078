/*
 * Shows a BattleFragment under a toolbar whose up button closes the screen. On a fresh start,
 * onCreate places the fragment in the content container through a back-stack transaction, and no
 * arguments are given to it.
 */
package com.priteza.unlimited.battle

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class BattleActivity : AppCompatActivity(){

    private lateinit var toolbar: Toolbar
    private lateinit var battleFragment: BattleFragment
    private lateinit var contentContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState != null) return
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        battleFragment =
            BattleFragment()
        transaction.replace(R.id.contentContainer, battleFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        // The only fragment is on the back stack, so super.onBackPressed just pops it, and finish
        // is what actually leaves the screen.
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the toolbar's up arrow, enabled in onCreate.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

}
