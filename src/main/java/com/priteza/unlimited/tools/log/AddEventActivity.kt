/*
 * Hosts one of six event-entry fragments inside a toolbar screen, picking both the fragment and
 * the toolbar title from the "EVENT_TYPE" extra of the launching intent. onCreate sets the content
 * view before it looks up the toolbar and container, then commits the chosen fragment into the
 * container. Back and up both close the whole activity rather than leaving it with an empty
 * container.
 */
package com.priteza.unlimited.tools.log

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.priteza.unlimited.R

class AddEventActivity : AppCompatActivity() {

    //Declare the Views
    private lateinit var toolbar : Toolbar
    private lateinit var contentContainer : FrameLayout
    private lateinit var addEventFragment : Fragment

    public override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_event)

        //Set up your view.
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)

        //Set up the fragment.
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()

        val extras = intent.extras
        if (extras != null) {
            val eventType = extras.getString("EVENT_TYPE").toString()

            // Each recognised key pairs a fragment with its matching "Add New ..." title, so a new
            // event kind needs a branch here that sets both.
            when (eventType) {
                "brush_session" -> {
                    addEventFragment = AddBrushSessionDialogFragment()
                    supportActionBar?.title = "Add New " + "Brush Session"
                }
                "growth" -> {
                    addEventFragment = AddGrowthDialogFragment()
                    supportActionBar?.title = "Add New " + "Growth"
                }
                "haircut" -> {
                    addEventFragment = AddHaircutDialogFragment()
                    supportActionBar?.title = "Add New " + "Haircut"
                }
                "rag" -> {
                    addEventFragment = AddDuragDialogFragment()
                    supportActionBar?.title = "Add New " + "Rag"
                }
                "wash" -> {
                    addEventFragment = AddWashDialogFragment()
                    supportActionBar?.title = "Add New " + "Wash"
                }
                "wolf" -> {
                    addEventFragment = AddWolfDialogFragment()
                    supportActionBar?.title = "Add New " + "Wolf"
                }
            }
        }

        fragmentTransaction.replace(R.id.contentContainer, addEventFragment)
        // With the fragment on the back stack, the first back press only pops it, which is why
        // onBackPressed also calls finish().
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        // Closes the activity in the same press, so the user never sees the container after the
        // fragment has been popped.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen; the
        // item is still passed on to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
