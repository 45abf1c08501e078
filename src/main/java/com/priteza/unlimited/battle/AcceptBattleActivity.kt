/*
 * Hosts an AcceptBattleFragment for the Battle passed in the launching intent, under a toolbar
 * with an up button. onCreate reads the Battle and sets up the toolbar. On a fresh start it hands
 * the same Battle to the fragment as an argument under the same "BATTLE" key and adds the fragment
 * to the back stack. Both back and up end the activity.
 */
package com.priteza.unlimited.battle

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Battle

class AcceptBattleActivity : AppCompatActivity(){

    private lateinit var toolbar: Toolbar
    private lateinit var acceptBattleFragment: AcceptBattleFragment
    private lateinit var contentContainer: FrameLayout
    private lateinit var battle: Battle


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ambassador)
        // The intent must carry a Battle under "BATTLE", because this non-null cast throws if the
        // extra is absent or of another type.
        battle = intent.getSerializableExtra("BATTLE") as Battle
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)
        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState != null) return

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        acceptBattleFragment = AcceptBattleFragment()
        val args = Bundle()
        args.putSerializable("BATTLE",battle)
        acceptBattleFragment.arguments = args
        transaction.replace(R.id.contentContainer, acceptBattleFragment)
        transaction.addToBackStack(null)
        transaction.commit()

    }

    override fun onBackPressed() {
        // The fragment sits on the back stack, so super only pops it. finish then closes the
        // activity instead of leaving an empty container.
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the activity, but the item is still passed to super and its result is
        // returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

}
