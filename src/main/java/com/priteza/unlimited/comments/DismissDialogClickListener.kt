/*
 * Click listener that dismisses the bottom sheet dialog it was built with, whichever view was
 * clicked.
 */
package com.priteza.unlimited.comments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissDialogClickListener(private val dialogView: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) { dialogView.dismiss() }
}
