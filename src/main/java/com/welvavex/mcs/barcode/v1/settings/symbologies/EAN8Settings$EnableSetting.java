package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Boolean setting stored under the key "ean8_enable"; get, getKey, getDefault, set and
 * isDefaultValue all throw "stub".
 */
class EAN8Settings$EnableSetting extends ReadOnlySetting<Boolean> {
        public static final String EAN8_ENABLE = "ean8_enable";

        @Override
        public Boolean get() {
            throw new RuntimeException("stub");
        }

        @Override
        public String getKey() {
            throw new RuntimeException("stub");
        }

        @Override
        public boolean isDefaultValue() {
            throw new RuntimeException("stub");
        }

        @Override
        public Boolean getDefault() {
            throw new RuntimeException("stub");
        }

        /**
         * Although the base type is ReadOnlySetting, this class still overrides set and returns an
         * int.
         */
        @Override
        public int set(Boolean value) {
            throw new RuntimeException("stub");
        }
    }
