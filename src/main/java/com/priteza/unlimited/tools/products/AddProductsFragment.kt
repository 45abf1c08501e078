/*
 * Collects a video link from the user and submits it, tied to the signed-in user's id, to the
 * featuredPosts collection in Firestore for review. Tapping the claim button with non-empty text
 * runs verifyPromoCode. It either adds the submission and confirms it in a dialog that finishes
 * the host activity, or asks a signed-out user to go to onboarding. updateAccount stores a
 * non-zero account_value in the same EveryWaver preferences that MagazineActivity reads.
 */
package com.priteza.unlimited.tools.products

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.priteza.unlimited.BaseFragment
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.R
import com.priteza.unlimited.onboarding.OnboardingActivity

class AddProductsFragment: BaseFragment() {
    lateinit var etCode : EditText
    lateinit var btnClaim : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = this.lifecycleActivity
        activity?.setTitle("Add Products")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_ambassador, container, false)

        // The cast assumes the layout's root is a RelativeLayout and throws ClassCastException
        // otherwise.
        val layout = view as RelativeLayout

        btnClaim = layout.findViewById(R.id.btnClaimCode)
        etCode = layout.findViewById(R.id.etPromoCode)

        btnClaim.setOnClickListener{
            // Only an empty field is blocked; whitespace-only text still goes to verifyPromoCode.
            if(etCode.text.toString().length != 0){
                verifyPromoCode()
            }
        }
        return layout
    }

    fun updateAccount(){
        var sharedPref = requireContext().getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        // commit() writes synchronously. With account_value 2, MagazineActivity.showInterstitial
        // finishes without showing an ad.
        with(sharedPref.edit()){
            putInt("account_value",2)
            putString("account_type","SPIN")
            commit()
        }
    }

    fun claimCode(){
        // Builds the same two fields as verifyPromoCode and writes them with update on a newly
        // generated document reference; on success it only finishes the host activity, with no
        // dialog.
        var data = hashMapOf("videoUrl" to etCode.text.toString(), "profileId" to FirebaseAuth.getInstance().currentUser?.uid.toString())
        FirebaseFirestore.getInstance().collection("featuredPosts")
            .document()
            .update(data)
            .addOnSuccessListener(object: OnSuccessListener<Void?> {
                override fun onSuccess(result: Void?) {
                    val activity = lifecycleActivity
                    activity?.finish()
                }
            })
    }

    fun verifyPromoCode() {
        // verify sign in
        if(FirebaseAuth.getInstance().currentUser != null){
            // add() lets Firestore generate the document id; videoUrl holds the raw field text,
            // checked only for being non-empty.
            var data = hashMapOf("profileId" to FirebaseAuth.getInstance().currentUser?.uid, "videoUrl" to etCode.text.toString())
            FirebaseFirestore.getInstance().collection("featuredPosts")
                .add(data)
                .addOnSuccessListener(object: OnSuccessListener<DocumentReference> {
                    override fun onSuccess(documentReference: DocumentReference?) {
                        // If the fragment is no longer attached, context is null and the callback
                        // returns without showing anything.
                        var builder = AlertDialog.Builder(context ?: return)
                        builder.setTitle("Post submitted for review")
                        builder.setMessage("Thank you for your submission. You will be notified if your video is approved!")
                        builder.setPositiveButton("OK", object: DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                val activity = lifecycleActivity
                                activity?.finish()
                            }
                        })
                        builder.show()
                    }
                })

        }else{
            // The dialog is not cancelable, so the user must pick OK or Not Now. OK opens
            // OnboardingActivity while this screen stays on the stack, and Not Now just dismisses
            // the dialog.
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage("Log in or create an account to get featured on our social media!")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK",
                    DialogInterface.OnClickListener { dialog, id ->
                        val intent = Intent(context, OnboardingActivity::class.java)
                        val activity = lifecycleActivity
                        activity?.startActivity(intent)
                    })
                .setNegativeButton("Not Now",
                    DialogInterface.OnClickListener { dialog, id ->
                    })
            // Create the AlertDialog object and show it
            val alert = builder.create()
            alert.show()
        }
    }
}
