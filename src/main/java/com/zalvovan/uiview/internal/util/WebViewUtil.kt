/*
 * Turns a callback-style call into a blocking one by handing the block a Continuation for its
 * callback to fill.
 */
package com.zalvovan.uiview.internal.util

import com.zalvovan.Log

object WebViewUtil {
    private const val TAG = "WebViewUtil"

    /**
     * Runs the block and waits until it submits a value to the continuation; null when the block
     * throws or the wait is interrupted. Call it off the main thread.
     */
    fun <T> toSync(block: (Continuation<T>) -> Unit): T? {
        val continuation = Continuation<T>()
        return try {
            block(continuation)
            // Waits with no timeout until submit is called, possibly from another thread; a block
            // that throws returns null before any wait.
            continuation.await()
        } catch (e: Exception) {
            Log.e(TAG, "toSync failed : $e")
            null
        }
    }
}
