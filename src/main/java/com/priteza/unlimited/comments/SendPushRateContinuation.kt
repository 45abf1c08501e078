/*
 * Casts the data of the callable function's result to String. A failed task, missing data or data
 * of another type throws rather than yielding a value.
 */
package com.priteza.unlimited.comments

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult

internal object SendPushRateContinuation : Continuation<HttpsCallableResult, String> {
    @Throws(Exception::class)
    override fun then(task: Task<HttpsCallableResult>): String {
        return task.result?.data as String
    }
}
