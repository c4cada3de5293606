package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static helpers for the GS1-128 configuration; every member throws RuntimeException("stub").
 */
public class GS1128Settings {
    public GS1128Settings() {
        throw new RuntimeException("stub");
    }

    public static int getEnabled() {
        throw new RuntimeException("stub");
    }

    public static int enable(boolean on) {
        throw new RuntimeException("stub");
    }

    /**
     * The getter returns an int rather than a boolean, matching the other getters in this package.
     */
    public static int getTransmitGTIN() {
        throw new RuntimeException("stub");
    }

    public static int setTransmitGTIN(boolean on) {
        throw new RuntimeException("stub");
    }

    public static String getEnableKey() {
        throw new RuntimeException("stub");
    }

    public static String getTransmitGTINKey() {
        throw new RuntimeException("stub");
    }
}
