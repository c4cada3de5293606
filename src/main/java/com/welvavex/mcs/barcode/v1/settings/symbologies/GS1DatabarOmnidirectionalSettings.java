package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static helpers for the DataBar Omnidirectional flag; the parameter is named onOff here, and
 * every member throws "stub".
 */
public class GS1DatabarOmnidirectionalSettings {
    public GS1DatabarOmnidirectionalSettings() {
        throw new RuntimeException("stub");
    }

    public static int getEnabled() {
        throw new RuntimeException("stub");
    }

    public static int enable(boolean onOff) {
        throw new RuntimeException("stub");
    }

    public static String getEnableKey() {
        throw new RuntimeException("stub");
    }
}
