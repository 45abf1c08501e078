/*
 * Handles a tap on the rate button. A signed-in user goes straight to the activity's ratePost with
 * the post and its rate icon. A signed-out user gets a non-cancelable dialog naming the post's
 * author, where OK opens onboarding and Not Now does nothing.
 */
package com.priteza.unlimited.comments

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth

internal class RateButtonClickListener(internal val activity: AddCommentActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            activity.ratePost(activity.post, activity.ivRatePost)
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Log in or sign up to rate " + activity.post.userName + "'s post")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK", RateOnboardingClickListener(this))
                    .setNegativeButton("Not Now", OnboardingCancelClickListener)
            val dialog = builder.create()
            dialog.show()
        }
    }
}
