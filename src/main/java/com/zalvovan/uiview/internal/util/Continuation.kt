/*
 * Passes one value across threads through a one-shot latch: submit stores the value and releases
 * the latch, and await blocks until then.
 */
package com.zalvovan.uiview.internal.util

import java.util.concurrent.CountDownLatch

/**
 * Hands a value from a callback to the thread that waits in WebViewUtil.toSync.
 */
class Continuation<T> internal constructor() {
    private val latch = CountDownLatch(1)

    @Volatile
    private var value: T? = null

    fun submit(value: T) {
        // The value is stored before the latch opens, so await returns it; later submits only
        // overwrite the value.
        this.value = value
        latch.countDown()
    }

    internal fun await(): T? {
        latch.await()
        return value
    }
}
