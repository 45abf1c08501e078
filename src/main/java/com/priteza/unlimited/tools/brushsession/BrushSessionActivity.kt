/*
 * Hosts BrushSessionFragment below a toolbar that acts as the action bar with an up arrow.
 * onCreate inflates the layout, installs the toolbar, then replaces contentContainer with a new
 * fragment on the back stack. Up and Back both end in finish, so leaving this screen closes the
 * activity rather than stepping back inside it.
 */
package com.priteza.unlimited.tools.brushsession

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class BrushSessionActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var brushSessionFragment: BrushSessionFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brush_session)

        toolbar = this.findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // These flags show the arrow whose taps arrive in onOptionsItemSelected as
        // android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = this.findViewById(R.id.contentContainer)

        // Shows the brush session fragment in the content container
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        brushSessionFragment = BrushSessionFragment()
        fragmentTransaction.replace(R.id.contentContainer, brushSessionFragment)
        // This transaction is on the back stack, so Back pops the fragment; onBackPressed then
        // finishes the activity in the same press.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Up finishes the activity, and the call still falls through to super, whose result is
            // returned.
            android.R.id.home->{
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Without this call, the first Back would leave the toolbar over an empty
        // contentContainer.
        finish()
    }


}
