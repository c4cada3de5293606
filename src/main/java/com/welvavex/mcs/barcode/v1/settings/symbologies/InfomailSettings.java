package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * Static helpers for the Infomail enable flag; every member throws "stub".
 */
public class InfomailSettings {
    public InfomailSettings() {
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
