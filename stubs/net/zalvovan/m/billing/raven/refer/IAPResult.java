// Stand-in for the in-app purchase library's IAPResult (net.zalvovan.m.billing.raven.refer): billing is not rebuilt.
package net.zalvovan.m.billing.raven.refer;

public class IAPResult {
    public static final int RESULT_OK = 0;
    /** The purchase was not paid. */
    public static final int RESULT_UNPAID = 1;
    /** A consume named a transaction that the library does not hold. */
    public static final int RESULT_UNKNOWN_TRANSACTION = 2;

    private final int response;
    private final int detailCode;
    private final String message;

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESULT_OK;
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }
}
