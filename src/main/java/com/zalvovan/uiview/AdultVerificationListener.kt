package com.zalvovan.uiview

/**
 * Receives the lifecycle results of the AdultVerification UI.
 */
interface AdultVerificationListener {

    /**
     * Callback for closing the AdultVerification UI.
     *
     * @param resultCode Code corresponding to the result of the close.
     * @param resultMessage Message corresponding to the result of the close.
     * @param isEntryAllowed Whether entry is allowed.
     * @param adultVerificationStatus Adult verification status.
     */
    fun onClosed(
        resultCode: Int,
        resultMessage: String,
        isEntryAllowed: Boolean,
        adultVerificationStatus: String
    )

    /**
     * Callback for opening the AdultVerification UI.
     */
    fun onOpened()

    /**
     * Callback for failing to open UI AdultVerification UI.
     *
     * @param resultCode Code corresponding to the result of the failure.
     * @param resultMessage Message corresponding to the result of the failure.
     * @param isEntryAllowed Whether entry is allowed.
     * @param adultVerificationStatus Adult verification status.
     */
    fun onFailed(
        resultCode: Int,
        resultMessage: String,
        isEntryAllowed: Boolean,
        adultVerificationStatus: String
    )
}
