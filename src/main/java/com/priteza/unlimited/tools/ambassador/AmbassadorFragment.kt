/*
 * Collects a video URL from the user and saves it in the Firestore featuredPosts collection
 * together with the signed-in user's uid. A tap on the claim button passes non-empty input to
 * verifyPromoCode. If a user is signed in, that method writes the document and shows a
 * confirmation dialog that closes the host activity. If no user is signed in, it offers a route to
 * onboarding instead. Two further helpers store an account value and type in shared preferences,
 * and send the same URL and uid pair through an update call.
 */
package com.priteza.unlimited.tools.ambassador

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.R
import com.priteza.unlimited.onboarding.OnboardingActivity

class AmbassadorFragment : Fragment() {

    lateinit var etCode: EditText
    lateinit var btnClaim: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.title = "Get Featured"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val fragmentLayout = inflater.inflate(
            R.layout.fragment_ambassador,
            container,
            false
        ) as RelativeLayout

        btnClaim = fragmentLayout.findViewById(R.id.btnClaimCode)
        etCode = fragmentLayout.findViewById(R.id.etPromoCode)

        btnClaim.setOnClickListener {
            // Only an empty field is rejected. A field holding only spaces still has a length
            // above zero and is submitted.
            if (etCode.text.toString().count() != 0) {
                verifyPromoCode()
            }
        }
        return fragmentLayout
    }


    fun updateAccount() {
        val prefsAccount: SharedPreferences = this.requireContext().getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val prefsEditor: SharedPreferences.Editor = prefsAccount.edit()
        prefsEditor.putInt("account_value", 2)
        prefsEditor.putString("account_type", "SPIN")
        // commit writes synchronously and returns only after the values are persisted, unlike
        // apply.
        prefsEditor.commit()
    }

    fun claimCode() {
        val data = HashMap<String, Any>()
        data["videoUrl"] = etCode.text.toString()
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        data["profileId"] = currentUser?.uid.toString()
        FirebaseFirestore.getInstance().collection("featuredPosts").document().update(data)
            .addOnSuccessListener {
                activity?.finish()
            }
    }

    fun verifyPromoCode() {
        val FBAuth: FirebaseAuth = FirebaseAuth.getInstance()
        if (FBAuth.currentUser != null) {
            val mAuth = FirebaseAuth.getInstance()
            val currentUser = mAuth.currentUser

            // currentUser was just checked as non-null, so profileId holds the uid, even though
            // the map's type still allows null.
            val docData = hashMapOf(
                "profileId" to currentUser?.uid,
                "videoUrl" to etCode.text.toString()
            )
            FirebaseFirestore.getInstance().collection("featuredPosts")
                .add(docData)
                .addOnSuccessListener {
                    // If the fragment has detached before Firestore answers, context is null and
                    // the listener returns without showing the dialog.
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this.context ?: return@addOnSuccessListener)
                    builder.setTitle("Post submitted for review")
                    builder.setMessage("Thank you for your submission. You will be notified if your video is approved!")
                    builder.setPositiveButton("OK",
                        DialogInterface.OnClickListener { dialog, id ->
                            activity?.finish()
                        })
                    builder.show()
                }
        } else {
            // The dialog can't be cancelled, so the user must choose. OK opens onboarding on top
            // of this screen without finishing it, and Not Now only dismisses the dialog.
            val builder: AlertDialog.Builder = AlertDialog.Builder(this.requireContext())
            builder.setMessage("Log in or create an account to get featured on our social media!")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->
                        val intent = Intent(this.context, OnboardingActivity::class.java)
                        activity?.startActivity(intent)
                    })
                .setNegativeButton("Not Now",
                    DialogInterface.OnClickListener { dialog, id ->
                        // User cancelled the dialog
                    })
            val alert: AlertDialog = builder.create()
            alert.show()
        }
    }

}
