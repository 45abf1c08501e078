/*
 * Handles a rating choice inside a bottom sheet. It submits a rating for the given post, marks the
 * image as rated with a filled yellow icon, closes the sheet, and then plays the pop animation and
 * the rate sound.
 */
package com.priteza.unlimited.comments

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.priteza.unlimited.R
import com.priteza.unlimited.main.App
import com.priteza.unlimited.model.Post

internal class RatePostClickListener(private val activity: AddCommentActivity, private val post: Post, private val image: ImageView, private val context: AddCommentActivity, private val dialogView: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        // The rating value is fixed at 1.0 no matter which view was tapped.
        activity.submitRating(1.0, post)
        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
        image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
        dialogView.dismiss()
        image.startAnimation(activity.pop)
        App.playRateSound(context)
    }
}
