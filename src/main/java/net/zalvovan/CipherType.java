/*
 * Enum whose string value for each constant is the constant's own name.
 */
package net.zalvovan;

/**
 * The cipher kinds the sign-in answer can hand out keys for. A key entry belongs to a type when its
 * cipherType text contains the type's value.
 */
public enum CipherType {
    RC4_40("RC4_40"),
    AES_128_CBC("AES_128_CBC");

    private final String value;

    CipherType(String value) {
        this.value = value;
    }

    /**
     * Same text as name() for both constants.
     */
    public String getValue() {
        return value;
    }
}
