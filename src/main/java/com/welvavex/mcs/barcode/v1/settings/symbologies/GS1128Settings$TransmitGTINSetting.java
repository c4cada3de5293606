package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Boolean setting under the key "ean128_transmit_gtin"; there is no isDefaultValue override here.
 */
class GS1128Settings$TransmitGTINSetting extends ReadOnlySetting<Boolean> {
        public static final String KEY = "ean128_transmit_gtin";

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
         * The body throws "stub" for every input, null included.
         */
        @Override
        public int set(Boolean value) {
            throw new RuntimeException("stub");
        }
    }
