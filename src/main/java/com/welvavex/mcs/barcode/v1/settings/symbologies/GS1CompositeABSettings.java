package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static helpers for the GS1 Composite A/B enable flag; every member throws "stub".
 */
public class GS1CompositeABSettings {
    public GS1CompositeABSettings() {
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
