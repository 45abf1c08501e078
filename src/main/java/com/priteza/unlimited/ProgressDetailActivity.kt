/*
 * Shows one event's progress by placing a ProgressDetailFragment in the container and passing it
 * the event id and user id taken from the launching intent. If the signed-in user's uid matches
 * that user id, a menu is inflated whose settings item opens a delete confirmation. Confirming
 * removes the event document from Firestore's events collection and closes the screen once the
 * delete succeeds.
 */
package com.priteza.unlimited

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class ProgressDetailActivity : AppCompatActivity() {

	private lateinit var contentContainer: FrameLayout
	private lateinit var progressDetailFragment: ProgressDetailFragment
	private lateinit var toolbar: Toolbar
	var userid = ""
	var eventId = ""

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Both extras are required. If either is missing, the !! throws here, before the layout is
		// set.
		eventId = intent.getStringExtra("EVENT_ID")!!
		userid = intent.getStringExtra("userid")!!
		setContentView(R.layout.activity_ambassador)

		toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)

		contentContainer = findViewById<FrameLayout>(R.id.contentContainer)
		val ft = supportFragmentManager.beginTransaction()
		progressDetailFragment = ProgressDetailFragment()
		val args = Bundle()
		args.putString("EVENT_ID", eventId)
		args.putString("userid", userid)
		progressDetailFragment.arguments = args
		ft.replace(R.id.contentContainer, progressDetailFragment)
		// The fragment transaction is on the back stack, so a plain back press would only pop it
		// and leave the container empty.
		ft.addToBackStack(null)
		ft.commit()
	}

	override fun onBackPressed() {
		super.onBackPressed()
		// Closes the activity after super has popped the fragment, so one back press leaves the
		// screen.
		finish()
	}

	private fun deleteProgress() {
		val builder = AlertDialog.Builder(this)
		builder.setMessage("This will permanently remove this item from your log")
			.setCancelable(false)
			.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, id ->
				FirebaseFirestore.getInstance().collection("events").document(eventId).delete()
					.addOnSuccessListener {
						// The screen closes only on success. If the delete fails, the dialog is
						// gone but the activity stays open.
						finish()
					}
			})
			.setNegativeButton("No", DialogInterface.OnClickListener {
					dialog, id ->
				dialog.dismiss()
			})
		builder.setTitle("Delete Progress?")
		val alert = builder.create()
		alert.show()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.menu_settings -> {
				deleteProgress()
				return true
			}
			android.R.id.home -> {
				finish()
				return true
			}
			else -> return super.onOptionsItemSelected(item)
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val mAuth = FirebaseAuth.getInstance()
		val currentUser = mAuth.currentUser
		// A signed-out user gives a null uid, which never equals the non-null userid, so no menu
		// is inflated.
		if (currentUser?.uid == userid)
			menuInflater.inflate(R.menu.menu_progress_detail, menu)
		return super.onCreateOptionsMenu(menu)
	}
}
