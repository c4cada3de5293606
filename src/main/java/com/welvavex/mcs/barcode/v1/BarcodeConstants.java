/*
 * Holds the barcode API's shared values as public static final fields: intent action and
 * permission strings, int result codes, setting keys, output modes, command codes for the scan
 * engine and for per-symbology options, and the option values those commands can carry. Nothing
 * here has to be called in any order; other code reads these fields by name. Each primitive or
 * String field assigned a literal is a compile-time constant, so Java copies its value into every
 * class that reads it, and a changed value only reaches code that is recompiled. The one Intent
 * field is not such a constant and is read at run time.
 */
package com.welvavex.mcs.barcode.v1;

import android.content.Intent;

/**
 * Class to contain any global constants
 */
public class BarcodeConstants {
    // Action Constants
    public static final String ACTION_BIND_SERVICE = "com.fenrozo.android.scanservice.BIND_SERVICE";
    /**
     * The two broadcast actions and the three permission strings share one prefix, while the bind
     * action above and SERVICE_NAME below share a different one, so the two groups cannot be built
     * from a single common prefix.
     */
    public static final String ACTION_BARCODE_SCANNED = "com.welvavex.mcs.barcode.BARCODE_SCANNED";
    public static final String ACTION_SCAN_STOPPED = "com.welvavex.mcs.barcode.SCAN_STOPPED";

    // Side effect/error messages
    public static final int SUCCESS = 1;
    /**
     * Only SUCCESS (1) and SUCCESS_SIDE_EFFECTS (2) are positive; every other result code here is
     * 0 or negative, so a result greater than 0 separates success from failure.
     */
    public static final int SUCCESS_SIDE_EFFECTS = 2;
    /**
     * ERROR_GENERIC is 0, not negative, so a test of result < 0 lets it through as if it were not
     * an error; the failures run 0, -1, -2 down to -7 with no gaps.
     */
    public static final int ERROR_GENERIC = 0;
    public static final int ERROR_NATIVE_SERVICE_DEAD = -1;
    public static final int ERROR_NOT_IMPLEMENTED = -2;
    public static final int ERROR_TOO_LONG = -3;
    public static final int ERROR_NO_DATA = -4;
    public static final int ERROR_SCAN_IN_PROGRESS = -5;
    public static final int ERROR_HARDWARE = -6;
    public static final int ERROR_NOT_SUPPORTED = -7;

    // Permissions/Capabilities Constants
    public static final String RECEIVE_SCANS_PERMISSION = "com.welvavex.mcs.barcode.RECEIVE_BARCODES";
    /**
     * READ_SETTINGS and WRITE_SETTINGS are separate permission strings, and
     * RECEIVE_SCANS_PERMISSION is a third one, so each has to be declared and granted by its own
     * name.
     */
    public static final String READ_SETTINGS = "com.welvavex.mcs.barcode.READ_SETTINGS";
    public static final String WRITE_SETTINGS = "com.welvavex.mcs.barcode.WRITE_SETTINGS";

    // CODES FOR SETTINGS (PUBLIC)
    public static final String SERVICE_NAME = "com.fenrozo.android.scanservice.ScanService";

    // CODES FOR BARCODE MODE
    public static final String SETTINGS_DEFAULT_VALUE = "key_has_no_data";
    /**
     * SETTINGS_DEFAULT_VALUE and BARCODE_MODE_SETTING are Strings, while the OUTPUT_MODE values on
     * the next lines are the ints 1 and 2, so 0 matches neither mode.
     */
    public static final String BARCODE_MODE_SETTING = "barcode_output_mode";
    public static final int OUTPUT_MODE_KBD_WEDGE = 1;
    public static final int OUTPUT_MODE_INTENT = 2;
    public static final Intent ACTION_DATA_COLLECTION_SETTINGS = null;

    // CODES FOR SCAN ENGINE CONTROL
    public static final int CODE_CANCEL_SCAN = 0x00FFFFF4;
    /**
     * The scan-engine codes are not in numeric order: cancel is 0x00FFFFF4, failed 0x00FFFFF6 and
     * received 0x00FFFFFE, and CODE_START_SCAN (0x00FFFFF5) is declared further down among the
     * other codes.
     */
    public static final int CODE_SCAN_FAILED = 0x00FFFFF6;
    public static final int CODE_SCAN_RECEIVED = 0x00FFFFFE;

    // CODES FOR SYSTEM CONTROL
    public static final int CODE_NATIVE_READY_FOR_SETTINGS = 0x00FFFFF9;

    // OUTPUT SETTINGS - native commands
    public static final int CODE_NOTIFY_NATIVE_SERVICE = 0x00FFFFFB;
    /**
     * Suffix (0x00FFFFFA) and prefix (0x00FFFFFC) sit on either side of CODE_NOTIFY_NATIVE_SERVICE
     * (0x00FFFFFB), so these four values are interleaved rather than grouped by purpose.
     */
    public static final int CODE_SET_SUFFIX = 0x00FFFFFA;
    public static final int CODE_SET_PREFIX = 0x00FFFFFC;
    public static final int CODE_NOTIFY_ANDROID_SERVICE = 0x00FFFFFD;

    // OUTPUT SETTINGS - shared commands
    public static final String SETTINGS_SUFFIX = "wedge_suffix";
    /**
     * These wedge keys are String names, distinct from the int CODE_SET_PREFIX and CODE_SET_SUFFIX
     * commands above.
     */
    public static final String SETTINGS_PREFIX = "wedge_prefix";

    // OTHER CODES
    public static final int CODE_HANDSHAKE = 0x00FFFFF8;
    public static final int CODE_SEND_CAPABILITIES_ARRAY = 0x00FFFFF7;
    public static final int CODE_START_SCAN = 0x00FFFFF5;
    public static final int CODE_GET_SUPPORTED_SYMBOLOGIES = 0x00FFFFF3;
    public static final int CODE_GET_ENABLED_SYMBOLOGIES = 0x00FFFFF2;
    public static final int CODE_ENABLE_SYMBOLOGY = 0x00FFFFF1;
    /**
     * With this line the command codes from all the groups above fill 0x00FFFFF0 through
     * 0x00FFFFFE, one name per value with no gap or repeat. A new command therefore needs
     * 0x00FFFFFF or a value below the symbology block 0x00FFFF9C to 0x00FFFFEF.
     */
    public static final int CODE_MASS_ENABLE_SYMBOLOGIES = 0x00FFFFF0;

    // CODES FOR REQUIRED 1D BARCODE TYPES
    public static final int CODE_MATRIX_2OF5_GET_READ_LENGTHS = 0x00FFFFA4;
    /**
     * Each option has an even GET_ code and a SET_ code exactly one higher, as with 0x00FFFFA4 and
     * 0x00FFFFA5 here. Every pair in this file follows that layout, so a new pair should keep it.
     */
    public static final int CODE_MATRIX_2OF5_SET_READ_LENGTHS = 0x00FFFFA5;
    /**
     * Taken together, the per-symbology codes cover 0x00FFFF9C through 0x00FFFFEF with no gaps, 84
     * values making 42 GET/SET pairs, but they are declared out of numeric order; this Plessey
     * pair holds the lowest value, 0x00FFFF9C.
     */
    public static final int CODE_PLESSEY_GET_READ_LENGTHS = 0x00FFFF9C;
    public static final int CODE_PLESSEY_SET_READ_LENGTHS = 0x00FFFF9D;
    public static final int CODE_PLESSEY_GET_TRANSMIT_XDIGIT = 0x00FFFF9E;
    public static final int CODE_PLESSEY_SET_TRANSMIT_XDIGIT = 0x00FFFF9F;
    public static final int CODE_TELEPEN_GET_READ_LENGTHS = 0x00FFFFA0;
    public static final int CODE_TELEPEN_SET_READ_LENGTHS = 0x00FFFFA1;
    public static final int CODE_TELEPEN_GET_FORMAT = 0x00FFFFA2;
    public static final int CODE_TELEPEN_SET_FORMAT = 0x00FFFFA3;

    // ADDITIONAL 1D BARCODE TYPES
    public static final int CODE_POSTNET_GET_TRANSMIT_XDIGIT = 0x00FFFFA8;
    public static final int CODE_POSTNET_SET_TRANSMIT_XDIGIT = 0x00FFFFA9;
    public static final int CODE_PLANET_GET_TRANSMIT_XDIGIT = 0x00FFFFAA;
    public static final int CODE_PLANET_SET_TRANSMIT_XDIGIT = 0x00FFFFAB;
    public static final int CODE_MSI_GET_READ_LENGTHS = 0x00FFFFAE;
    public static final int CODE_MSI_SET_READ_LENGTHS = 0x00FFFFAF;
    public static final int CODE_MSI_GET_VERIFY_XDIGIT = 0x00FFFFB0;
    public static final int CODE_MSI_SET_VERIFY_XDIGIT = 0x00FFFFB1;
    public static final int CODE_MSI_GET_TRANSMIT_XDIGIT = 0x00FFFFB2;
    public static final int CODE_MSI_SET_TRANSMIT_XDIGIT = 0x00FFFFB3;
    
    public static final int CODE_ISBT_GET_CONCAT_MODE = 0x00FFFFBA;
    public static final int CODE_ISBT_SET_CONCAT_MODE = 0x00FFFFBB;
    public static final int CODE_ISBT_GET_VERIFY_CONCAT = 0x00FFFFBC;
    public static final int CODE_ISBT_SET_VERIFY_CONCAT = 0x00FFFFBD;

    public static final int CODE_DATAMATRIX_GET_READ_LENGTHS = 0x00FFFFC0;
    public static final int CODE_DATAMATRIX_SET_READ_LENGTHS = 0x00FFFFC1;
    public static final int CODE_DATAMATRIX_GET_READ_MIRRORED = 0x00FFFFC2;
    public static final int CODE_DATAMATRIX_SET_READ_MIRRORED = 0x00FFFFC3;
    
    public static final int CODE_CODABAR_GET_CLSI_SYSTEM = 0x00FFFFC4;
    public static final int CODE_CODABAR_SET_CLSI_SYSTEM = 0x00FFFFC5;
    public static final int CODE_CODABAR_GET_VERIFY_XDIGIT = 0x00FFFFC6;
    public static final int CODE_CODABAR_SET_VERIFY_XDIGIT = 0x00FFFFC7;
    public static final int CODE_CODABAR_GET_TRANSMIT_XDIGIT = 0x00FFFFC8;
    public static final int CODE_CODABAR_SET_TRANSMIT_XDIGIT = 0x00FFFFC9;

    public static final int CODE_EAN128_GET_TRANSMIT_GTIN = 0x00FFFFCA;
    public static final int CODE_EAN128_SET_TRANSMIT_GTIN = 0x00FFFFCB;
    public static final int CODE_CODE128_GET_FNC1_CHAR = 0x00FFFFCC;
    public static final int CODE_CODE128_SET_FNC1_CHAR = 0x00FFFFCD;
    public static final int CODE_CODE128_GET_VERIFY_XDIGIT = 0x00FFFFCE;
    public static final int CODE_CODE128_SET_VERIFY_XDIGIT = 0x00FFFFCF;

    public static final int CODE_STRT25_GET_READ_LENGTHS = 0x00FFFFD0;
    public static final int CODE_STRT25_SET_READ_LENGTHS = 0x00FFFFD1;
    public static final int CODE_STRT25_GET_VERIFY_XDIGIT = 0x00FFFFD2;
    public static final int CODE_STRT25_SET_VERIFY_XDIGIT = 0x00FFFFD3;
    public static final int CODE_STRT25_GET_TRANSMIT_XDIGIT = 0x00FFFFD4;
    public static final int CODE_STRT25_SET_TRANSMIT_XDIGIT = 0x00FFFFD5;

    public static final int CODE_UPCE_GET_TRANSMIT_NUMSYS = 0x00FFFFD6;
    public static final int CODE_UPCE_SET_TRANSMIT_NUMSYS = 0x00FFFFD7;
    public static final int CODE_UPCE_GET_TRANSMIT_XDIGIT = 0x00FFFFD8;
    public static final int CODE_UPCE_SET_TRANSMIT_XDIGIT = 0x00FFFFD9;
    public static final int CODE_UPCA_GET_TRANSMIT_NUMSYS = 0x00FFFFDA;
    public static final int CODE_UPCA_SET_TRANSMIT_NUMSYS = 0x00FFFFDB;
    public static final int CODE_UPCA_GET_TRANSMIT_XDIGIT = 0x00FFFFDC;
    public static final int CODE_UPCA_SET_TRANSMIT_XDIGIT = 0x00FFFFDD;
    public static final int CODE_EAN13_GET_TRANSMIT_XDIGIT = 0x00FFFFE4;
    public static final int CODE_EAN13_SET_TRANSMIT_XDIGIT = 0x00FFFFE5;
    public static final int CODE_EAN8_GET_TRANSMIT_XDIGIT = 0x00FFFFE6;
    public static final int CODE_EAN8_SET_TRANSMIT_XDIGIT = 0x00FFFFE7;
    
    /**
     * Code 39 options are split across three places: 0x00FFFFE0/E1 here, full-ASCII 0x00FFFFE2/E3
     * and verify 0x00FFFFDE/DF further down, which together form the unbroken run 0x00FFFFDE to
     * 0x00FFFFE3.
     */
    public static final int CODE_CODE39_GET_TRANSMIT_XDIGIT = 0x00FFFFE0;
    public static final int CODE_CODE39_SET_TRANSMIT_XDIGIT = 0x00FFFFE1;

    public static final int CODE_ITF_GET_READ_LENGTHS = 0x00FFFFEA;
    public static final int CODE_ITF_SET_READ_LENGTHS = 0x00FFFFEB;
    public static final int CODE_ITF_GET_VERIFY_XDIGIT = 0x00FFFFEC;
    public static final int CODE_ITF_SET_VERIFY_XDIGIT = 0x00FFFFED;
    public static final int CODE_ITF_GET_TRANSMIT_XDIGIT = 0x00FFFFEE;
    public static final int CODE_ITF_SET_TRANSMIT_XDIGIT = 0x00FFFFEF;
    public static final int CODE_QR_GET_READ_LENGTHS = 0x00FFFFE8;
    public static final int CODE_QR_SET_READ_LENGTHS = 0x00FFFFE9;

    public static final int CODE_CODE93_GET_READ_LENGTHS = 0x00FFFFA6;
    public static final int CODE_CODE93_SET_READ_LENGTHS = 0x00FFFFA7;

    public static final int CODE_CODE39_GET_FULL_ASCII_MODE = 0x00FFFFE2;
    public static final int CODE_CODE39_SET_FULL_ASCII_MODE = 0x00FFFFE3;

    public static final int CODE_CODE39_GET_VERIFY_XDIGIT = 0x00FFFFDE;
    public static final int CODE_CODE39_SET_VERIFY_XDIGIT = 0x00FFFFDF;
    public static final int CODE_BPO_GET_TRANSMIT_XDIGIT = 0x00FFFFAC;
    public static final int CODE_BPO_SET_TRANSMIT_XDIGIT = 0x00FFFFAD;

    public static final int CODE_CODE11_GET_READ_LENGTHS = 0x00FFFFB4;
    public static final int CODE_CODE11_SET_READ_LENGTHS = 0x00FFFFB5;
    public static final int CODE_CODE11_GET_VERIFY_XDIGIT = 0x00FFFFB6;
    public static final int CODE_CODE11_SET_VERIFY_XDIGIT = 0x00FFFFB7;
    public static final int CODE_CODE11_GET_TRANSMIT_XDIGIT = 0x00FFFFB8;
    public static final int CODE_CODE11_SET_TRANSMIT_XDIGIT = 0x00FFFFB9;

    public static final int CODE_AZTEC_GET_RUNES_ENABLED = 0x00FFFFBE;
    public static final int CODE_AZTEC_SET_RUNES_ENABLED = 0x00FFFFBF;

    // 1D check digit algorithms
    public static final int CODE39_CHECK_NONE = 0;
    /**
     * Option values restart at 0 in each family, so the same int means different things:
     * CODE39_CHECK_FRENCH_CIP is 2 but CODE128_CHECK_FRENCH_CIP is 1, and ITF_CHECK_MOD10 and
     * STRT25_CHECK_MOD10 are both 1.
     */
    public static final int CODE39_CHECK_MOD43 = 1;
    public static final int CODE39_CHECK_FRENCH_CIP = 2;
    public static final int CODE39_CHECK_ITALIAN_CPI = 3;

    // ISBT constants
    public static final int ISBT_SINGLE_ONLY = 0;
    public static final int ISBT_CONCATENATED_ONLY = 1;
    public static final int ISBT_SINGLE_AND_CONCATENATED = 2;

    /**
     * Code 11 defines only 1 and 2; no Code 11 constant names 0.
     */
    public static final int CODE11_CHECK_1DIGIT = 1;
    public static final int CODE11_CHECK_2DIGIT = 2;

    public static final int ITF_CHECK_NONE = 0;
    public static final int ITF_CHECK_MOD10 = 1;
    public static final int ITF_CHECK_CIP_HR = 2;

    public static final int STRT25_CHECK_NONE = 0;
    public static final int STRT25_CHECK_MOD10 = 1;

    /**
     * MSI is declared with 2 before 1 and, like Code 11, has no constant for 0.
     */
    public static final int MSI_CHECK_DOUBLE_MOD10 = 2;
    public static final int MSI_CHECK_MOD10 = 1;

    public static final int CODE128_CHECK_NONE = 0;
    public static final int CODE128_CHECK_FRENCH_CIP = 1;

    public static final int CODABAR_CHECK_NONE = 0;
    public static final int CODABAR_CHECK_ENABLED = 1;

    // Telepen formats
    public static final int TELEPEN_FORMAT_ASCII = 0;
    /**
     * ASCII and numeric Telepen formats take 0 and 1, the same ints as FALSE and TRUE below.
     */
    public static final int TELEPEN_FORMAT_NUMERIC = 1;
    
    // Boolean codes
    public static final int FALSE = 0;
    /**
     * TRUE equals SUCCESS (1) and FALSE equals ERROR_GENERIC (0), so a bare 0 or 1 cannot be read
     * as a flag or as a result code without knowing which command produced it.
     */
    public static final int TRUE = 1;

    // Name of the native service
    public static final String NATIVE_SERVICE_NAME = "NativeScanService";

    public BarcodeConstants() {
        throw new RuntimeException("stub");
    }
}
