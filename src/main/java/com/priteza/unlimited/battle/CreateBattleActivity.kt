/*
 * Shows a CreateBattleFragment under a toolbar with an up arrow, passing the receiver id and name
 * from the launching intent to the fragment as arguments. The fragment is added only on first
 * creation. Leaving by back or by up finishes the activity.
 */
package com.priteza.unlimited.battle

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class CreateBattleActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var createBattleFragment: CreateBattleFragment
    private lateinit var receiverId: String
    private lateinit var receiverName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras use the same keys that the fragment arguments use below, so the fragment can
        // read them under the names it already knows.
        receiverId = intent.getStringExtra("RECEIVER_ID")
        receiverName = intent.getStringExtra("RECEIVER_NAME")
        setContentView(R.layout.activity_ambassador)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState != null) return

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        createBattleFragment = CreateBattleFragment()
        val args = Bundle()
        args.putString("RECEIVER_ID", receiverId)
        args.putString("RECEIVER_NAME", receiverName)
        createBattleFragment.arguments = args
        // The fragment replaces whatever the container holds. Because it also goes on the back
        // stack, the super call in onBackPressed pops it first.
        ft.replace(R.id.contentContainer, createBattleFragment)
        ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * The super call pops the fragment off the back stack, and finish then closes the activity in
     * the same press, so a single back press leaves the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the activity just as back does, but the super call still runs and
        // its result is returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
