package com.zalvovan.uiview

/**
 * Receives the lifecycle results of TermsView; result codes are defined in the companion object.
 */
interface TermsListener {

    /**
     * Callback for closing TermsView.
     *
     * @param resultCode Code corresponding to the result of the close.
     * @param resultMessage Message corresponding to the result of the close.
     * @param agreementMap Map with the results for each type of agreement of the end user.
     */
    fun onClosed(resultCode: Int, resultMessage: String, agreementMap: Map<String, Boolean>?)

    /**
     * Callback for opening the TermsView.
     */
    fun onOpened()

    /**
     * Callback for failing to open UI TermsView.
     * 
     * @param resultCode Code corresponding to the result of the failure.
     * @param resultMessage Message corresponding to the result of the failure.
     * @param resultData Additional information of resultCode.
     */
    fun onFailed(resultCode: Int, resultMessage: String, resultData: Any?)

    /**
     * Zero and positive codes are non-error outcomes; negative codes are cancellation or
     * call-state failures.
     */
    companion object {
        /** The user canceled the terms and conditions. */
        const val RESULT_CANCELED = -1

        /** Terms and conditions were successfully terminated. */
        const val RESULT_SUCCESS = 0

        /** Already agreed terms and conditions. */
        const val RESULT_ALREADY_AGREED = 1

        /** The user canceled the optional terms and conditions screen. */
        const val RESULT_OPTIONAL_CANCELED = 2

        /** There is no terms and conditions to show. */
        const val RESULT_TERMS_EMPTY = 3

        /** The terms and conditions are already showing. */
        const val RESULT_ALREADY_SHOWING = -8

        /** Not allowed to call the API repeatedly. */
        const val RESULT_API_ALREADY_CALLED = -9
    }
}
