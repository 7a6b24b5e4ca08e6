/*
 * Lists adult verification outcomes; UNKNOWN is a plain string, not an enum value.
 */
package com.zalvovan.uiview.tos.eca

enum class AdultVerificationStatus {
    VERIFIED,
    UNVERIFIED,
    NOT_REQUIRED;

    companion object {
        const val UNKNOWN = "UNKNOWN"
    }
}
