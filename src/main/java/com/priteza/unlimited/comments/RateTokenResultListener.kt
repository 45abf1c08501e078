/*
 * Completion listener for a task that yields a String. A successful task triggers nothing, and
 * only a failure carrying a FirebaseFunctionsException reaches the inner branch.
 */
package com.priteza.unlimited.comments

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException

internal object RateTokenResultListener : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                e.message
            }
        }
    }
}
