package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Boolean setting under the key "isbt_verify_concat"; it is kept separate from the Integer
 * concatenation mode.
 */
class ISBTSettings$VerifyConcatenationSetting extends ReadOnlySetting<Boolean> {
        public static final String KEY = "isbt_verify_concat";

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
         * The body throws "stub" for every input, so the flag is never changed through this path.
         */
        @Override
        public int set(Boolean value) {
            throw new RuntimeException("stub");
        }
    }
