package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * The enable key string is "ean128_enable", which uses the EAN-128 name, not GS1-128; callers that
 * match on the key must use that exact string.
 */
class GS1128Settings$EnableSetting extends ReadOnlySetting<Boolean> {
        public static final String EAN128_ENABLE = "ean128_enable";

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
         * The method returns an int status while the parent type is named ReadOnlySetting; the
         * body throws "stub".
         */
        @Override
        public int set(Boolean value) {
            throw new RuntimeException("stub");
        }
    }
