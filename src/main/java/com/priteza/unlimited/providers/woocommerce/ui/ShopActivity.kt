/*
 * Hosts a WooCommerceFragment under a toolbar with an up arrow. It passes the caller's shopType
 * intent extra to the fragment as an argument under the same key. Back and up both finish the
 * activity.
 */
package com.priteza.unlimited.providers.woocommerce.ui

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.priteza.unlimited.R

class ShopActivity: AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var contentContainer : FrameLayout
    private lateinit var shopFragment: WooCommerceFragment
    private var shopType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // A missing extra falls back to "home", so the fragment always receives a non-null
        // shopType.
        shopType = intent.getStringExtra("shopType") ?: "home"
        val bundle = Bundle()
        bundle.putString("shopType", shopType)
        contentContainer = findViewById(R.id.contentContainer)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        shopFragment = WooCommerceFragment()
        shopFragment.arguments = bundle
        fragmentTransaction.replace(R.id.contentContainer, shopFragment)
        // Added to the back stack, so super.onBackPressed alone would pop this transaction; the
        // finish call after it closes the activity in the same press.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
