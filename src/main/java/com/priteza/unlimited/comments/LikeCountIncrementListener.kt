/*
 * Once the post's likes_array update succeeds, adds 2 to MainActivity's shared sessionPoints, so
 * 10 becomes 12.
 */
package com.priteza.unlimited.comments

import com.google.android.gms.tasks.OnSuccessListener
import com.priteza.unlimited.main.MainActivity

internal object LikeCountIncrementListener : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        MainActivity.sessionPoints += 2
    }
}
