package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static helpers for the DataBar Expanded enable flag; every member throws "stub".
 */
public class GS1DatabarExpandedSettings {
    public GS1DatabarExpandedSettings() {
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
