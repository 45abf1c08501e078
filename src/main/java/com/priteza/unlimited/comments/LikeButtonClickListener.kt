/*
 * Handles a tap on an AddCommentActivity's like button. For a signed-in user, the icon fills and
 * tints and two independent Firestore updates go out: the post id joins the user's likes, and the
 * user id joins the post's likes_array. Each update's success has its own listener. A signed-out
 * user instead gets a non-cancelable dialog that offers onboarding.
 */
package com.priteza.unlimited.comments

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.R
import com.priteza.unlimited.main.App

internal class LikeButtonClickListener(internal val activity: AddCommentActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) {
            // The icon, tint, animation and sound change at once, without waiting for either write
            // below.
            activity.ivLikePost.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_favorite_filled))
            activity.ivLikePost.setColorFilter(ContextCompat.getColor(activity, R.color.fave), PorterDuff.Mode.SRC_IN)
            view.startAnimation(activity.pop)
            // One like per post: the like button is off once the post is liked.
            activity.ivLikePost.isEnabled = false
            App.playLikeSound(activity)
            val db = FirebaseFirestore.getInstance()
            // arrayUnion adds the post id only when it is absent, so a repeated like leaves the
            // list as it was. On success, LikeSuccessListener hands the post to the activity's
            // addLikeNotification.
            db.collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid).update("likes", FieldValue.arrayUnion(activity.post.id)).addOnSuccessListener(LikeSuccessListener(this))
            val postReference = FirebaseFirestore.getInstance().collection("post").document(activity.post.id)
            // On success, LikeCountIncrementListener adds session points. The two updates do not
            // wait on each other, so their listeners can run in either order.
            postReference.update("likes_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser!!.uid)).addOnSuccessListener(LikeCountIncrementListener)
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Log in or sign up to like posts and interact with other wavers")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setPositiveButton("OK", LikeOnboardingClickListener(this))
                        .setNegativeButton("Not Now", LikeCancelClickListener)
            val dialog = builder.create()
            dialog.show()
        }
    }
}
