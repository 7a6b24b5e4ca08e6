/*
 * Defines result codes for the terms and adult verification screens. Library failures are (code,
 * message) pairs in the -51000xx range, and from() offsets them by the caller's API code, so a
 * single number identifies both the failure and the API.
 */
package com.zalvovan.uiview

object TermsOfServiceResultCode {
    const val RESULT_SUCCESS = 0
    const val API_CODE_MULTIPLE_TERMS = -1000
    const val API_CODE_SINGLE_TERMS = -2000
    const val API_CODE_GET_SINGLE_TERMS_STATUS = -5000
    const val API_CODE_ADULT_VERIFICATION = -6000

    internal val RESULT_CLOSED_SUCCESS: Pair<Int, String> = Pair(
        0,
        "Success"
    )
    internal val RESULT_FAILED_UNKNOWN_ERROR: Pair<Int, String> = Pair(
        -5100000,
        "Unknown error"
    )
    internal val RESULT_FAILED_NOT_SIGN_IN: Pair<Int, String> = Pair(
        -5100001,
        "Called before signIn"
    )
    internal val RESULT_FAILED_EMPTY_URL: Pair<Int, String> = Pair(
        -5100002,
        "URL is empty or null"
    )
    internal val RESULT_FAILED_NOT_CRATE_SESSION: Pair<Int, String> = Pair(
        -5100003,
        "Activity is null. Please call Session.createSession"
    )
    internal val RESULT_FAILED_ALREADY_SHOWING: Pair<Int, String> = Pair(
        -5100008,
        "Already showing"
    )
    internal val RESULT_FAILED_ACTIVITY_FINISHING: Pair<Int, String> = Pair(
        -5100010,
        "Activity is finishing"
    )
    internal val RESULT_FAILED_NETWORK_ERROR: Pair<Int, String> = Pair(
        -5100013,
        "network error"
    )
    internal val RESULT_FAILED_SERVER_FAILED: Pair<Int, String> = Pair(
        -5100014,
        "server failed"
    )
    internal val RESULT_FAILED_GMC2_FAILED: Pair<Int, String> = Pair(
        -5100017,
        "Fail to get GMC2"
    )

    /**
     * The member and the extension below compile to the same JVM signature, so this one is renamed
     * fromResult for the JVM.
     */
    @JvmName("fromResult")
    internal fun from(result: Pair<Int, String>, apiCode: Int): Pair<Int, String> = result.from(apiCode)

    // Library error codes are offset by the calling API's code
    internal fun Pair<Int, String>.from(apiCode: Int): Pair<Int, String> {
        // Example: RESULT_FAILED_NETWORK_ERROR with API_CODE_SINGLE_TERMS gives -5100013 + -2000 =
        // -5102013. The value -5100000 itself is shifted too, while 0 for success is returned
        // unchanged.
        return if (this.first <= -5100000) {
            Pair(first + apiCode, second)
        } else this
    }
}
