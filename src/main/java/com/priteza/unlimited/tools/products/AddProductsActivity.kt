/*
 * Shows AddProductsFragment inside a toolbar screen and closes the whole activity on either Back
 * or the Up button.
 */
package com.priteza.unlimited.tools.products

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.priteza.unlimited.R

class AddProductsActivity : AppCompatActivity() {
    private lateinit var toolbar : Toolbar
    private lateinit var contentContainer: FrameLayout
    private lateinit var addProductsFragment: AddProductsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ambassador)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        contentContainer = findViewById(R.id.contentContainer)

        var fragmentTransaction = supportFragmentManager.beginTransaction()
        addProductsFragment = AddProductsFragment()
        fragmentTransaction.replace(R.id.contentContainer, addProductsFragment)
        // The fragment goes on the back stack, so super.onBackPressed only pops it; the finish()
        // that follows is what actually leaves the screen in a single press.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
            }
        }
        // Up has already called finish() above; the super call still runs and its result is what
        // gets returned.
        return super.onOptionsItemSelected(item)
    }
}
