/*
 * Hosts CustomizeBrushFragment below a toolbar, using the activity_ambassador layout. onCreate
 * installs the toolbar as the action bar with an up arrow and puts a new fragment on the back
 * stack in contentContainer. Up and Back both go through goToBrushSession, which only finishes
 * this activity.
 */
package com.priteza.unlimited.tools.brushsession

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class CustomizeBrushActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var customizeBrushFragment: CustomizeBrushFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This layout must contain R.id.toolbar and R.id.contentContainer, because the lookups
        // below need both.
        setContentView(R.layout.activity_ambassador)

        toolbar = this.findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = this.findViewById(R.id.contentContainer)

        // shows the brush customization fragment in the content container
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        customizeBrushFragment = CustomizeBrushFragment()
        fragmentTransaction.replace(R.id.contentContainer, customizeBrushFragment)
        // With this back stack entry, super.onBackPressed pops the fragment, and then
        // goToBrushSession finishes the activity.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()


    }

    /**
     * This method starts nothing, so leaving this screen shows whichever activity is beneath it on
     * the task.
     */
    private fun goToBrushSession(){
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        goToBrushSession()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home->{
                goToBrushSession()
            }
        }

        return super.onOptionsItemSelected(item)
    }


}
