/*
 * Dialog button listener with an empty click handler, so it adds no action of its own.
 */
package com.priteza.unlimited.comments

import android.content.DialogInterface

internal object PostCommentCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
