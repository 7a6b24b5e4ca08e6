/*
 * Carries a domain, a code, a message and an optional detail code from an SDK operation to its
 * listeners. Fields are set only in the constructors, and no setter exists.
 */
package net.zalvovan;

/**
 * The outcome of an SDK call. Code 0 is success. Codes made by the SDK itself belong to
 * "NETMARBLES_DOMAIN"; a channel SDK's own error codes are passed on under that channel's domain.
 * The newer servers give a detail code next to the code (0 when there is none).
 */
public class Result {

    private String domain;
    private int code;
    private String message;
    private int detailCode;

    public Result(int code, String message) {
        this("NETMARBLES_DOMAIN", code, message);
    }

    public Result(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    /**
     * Chains to the two-argument constructor, so the domain is NETMARBLES_DOMAIN. The other
     * constructors leave detailCode at 0.
     */
    public Result(int code, int detailCode, String message) {
        this(code, message);
        this.detailCode = detailCode;
    }

    /**
     * A non-zero code counts as failure whatever the domain or detail code.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // detailCode is left out of this text, so logs show only domain, code and message.
        return "Result" + "{" +
                "Domain=" + domain +
                ", Code=" + code +
                ", Message=" + message +
                '}';
    }
}
