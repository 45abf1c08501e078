/*
 * Once the user's likes list update succeeds, passes the activity's current post to its
 * addLikeNotification.
 */
package com.priteza.unlimited.comments

import com.google.android.gms.tasks.OnSuccessListener

internal class LikeSuccessListener(private val listener: LikeButtonClickListener) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        listener.activity.addLikeNotification(listener.activity.post)
    }
}
