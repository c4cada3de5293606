package com.welvavex.mcs.barcode.v1.settings.symbologies;

/**
 * EAN8Settings - utility class that contains static methods that allow one to interact with the EAN8 configuration.
 */
public class EAN8Settings {

    /**
     * Every constructor and method here throws RuntimeException with the message "stub", so no
     * call in this class returns normally.
     */
    public EAN8Settings() {
        throw new RuntimeException("stub");
    }

    public static int getEnabled() {
        throw new RuntimeException("stub");
    }

    /**
     * The int result is the value of the call itself, not the new setting; read it back with
     * getEnabled to see the stored state.
     */
    public static int enable(boolean on) {
        throw new RuntimeException("stub");
    }

    public static int getTransmitCheckDigit() {
        throw new RuntimeException("stub");
    }

    public static int setTransmitCheckDigit(boolean on) {
        throw new RuntimeException("stub");
    }

    public static String getEnableKey() {
        throw new RuntimeException("stub");
    }

    public static String getTransmitCheckDigitKey() {
        throw new RuntimeException("stub");
    }
}
