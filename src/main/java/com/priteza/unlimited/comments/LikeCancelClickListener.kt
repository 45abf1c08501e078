/*
 * Not Now button of the like sign-in dialog; clicking it does nothing further.
 */
package com.priteza.unlimited.comments

import android.content.DialogInterface

internal object LikeCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
