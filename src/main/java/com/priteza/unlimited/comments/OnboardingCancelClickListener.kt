/*
 * Not Now button of the rate sign-in dialog; its click triggers nothing.
 */
package com.priteza.unlimited.comments

import android.content.DialogInterface

internal object OnboardingCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // no-op
    }
}
