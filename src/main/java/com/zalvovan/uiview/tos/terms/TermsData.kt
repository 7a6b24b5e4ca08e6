/*
 * One terms' value record, equal by all three fields.
 */
package com.zalvovan.uiview.tos.terms

/**
 * One terms of service: its code, whether agreeing is required, and the page that shows it.
 */
data class TermsData(val termsCode: String, val isRequired: Boolean, val url: String) {
    /**
     * isRequired plays no part.
     */
    fun isValid(): Boolean = termsCode.isNotEmpty() && url.isNotEmpty()
}
