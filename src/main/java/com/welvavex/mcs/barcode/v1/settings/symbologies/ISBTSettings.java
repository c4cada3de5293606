package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static helpers for the ISBT enable, concatenation mode and verify-concatenation settings; every
 * member throws RuntimeException("stub").
 */
public class ISBTSettings {
    public ISBTSettings() {
        throw new RuntimeException("stub");
    }

    public static int getEnabled() {
        throw new RuntimeException("stub");
    }

    public static int enable(boolean onOff) {
        throw new RuntimeException("stub");
    }

    public static int getConcatenationMode() {
        throw new RuntimeException("stub");
    }

    /**
     * The mode is a plain int that the shown code never range-checks, since the body throws before
     * it reads the mode.
     */
    public static int setConcatenationMode(int mode) {
        throw new RuntimeException("stub");
    }

    public static int getVerifyConcatenation() {
        throw new RuntimeException("stub");
    }

    /**
     * Verification is a separate boolean flag under its own key, distinct from the concatenation
     * mode.
     */
    public static int setVerifyConcatenation(boolean onOff) {
        throw new RuntimeException("stub");
    }

    public static String getVerifyConcatenationKey() {
        throw new RuntimeException("stub");
    }

    public static String getConcatenationModeKey() {
        throw new RuntimeException("stub");
    }

    public static String getEnableKey() {
        throw new RuntimeException("stub");
    }
}
