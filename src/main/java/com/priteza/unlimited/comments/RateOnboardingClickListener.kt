/*
 * OK button of the rate sign-in dialog. It starts OnboardingActivity from the rate listener's
 * activity and leaves that activity running rather than finishing it.
 */
package com.priteza.unlimited.comments

import android.content.DialogInterface
import android.content.Intent
import com.priteza.unlimited.onboarding.OnboardingActivity

internal class RateOnboardingClickListener(private val listener: RateButtonClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = Intent(listener.activity, OnboardingActivity::class.java)
        listener.activity.startActivity(intent)
    }
}
