package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static helpers for the DataBar Limited enable flag; every member throws "stub".
 */
public class GS1DatabarLimitedSettings {
    public GS1DatabarLimitedSettings() {
        throw new RuntimeException("stub");
    }

    public static int getEnabled() {
        throw new RuntimeException("stub");
    }

    public static int enable(boolean on) {
        throw new RuntimeException("stub");
    }

    public static String getEnableKey() {
        throw new RuntimeException("stub");
    }
}
