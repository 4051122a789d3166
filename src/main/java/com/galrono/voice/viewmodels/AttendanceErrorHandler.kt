/*
 * Logs uncaught coroutine failures and clears the view model's loading flag so the screen does not
 * stay busy.
 */
package com.galrono.voice.viewmodels

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class AttendanceErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: AttendanceViewModel
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(key) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("ATTENDANCE_VM_ERROR", "Coroutine exception", exception)
        // Only the loading flag is reset; other state stays as the failed coroutine left it.
        model._isLoading.value = false
    }
}
