package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Boolean setting stored under the key "ean8_transmit_xdigit"; unlike EnableSetting, this class
 * does not override isDefaultValue.
 */
class EAN8Settings$TransmitCheckDigitSetting extends ReadOnlySetting<Boolean> {
        public static final String KEY = "ean8_transmit_xdigit";

        @Override
        public Boolean get() {
            throw new RuntimeException("stub");
        }

        @Override
        public String getKey() {
            throw new RuntimeException("stub");
        }

        @Override
        public Boolean getDefault() {
            throw new RuntimeException("stub");
        }

        /**
         * Every method body throws "stub", so no value is ever written.
         */
        @Override
        public int set(Boolean value) {
            throw new RuntimeException("stub");
        }
    }
