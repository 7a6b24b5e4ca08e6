/*
 * Prefixes a key, so "userId" becomes "context.userId".
 */
package com.zalvovan.logger

object LogConst {
    /**
     * The name under which a context value goes into a report.
     */
    fun contextKey(key: String): String = "context.$key"
}
