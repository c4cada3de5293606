package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * The only Integer-valued setting in this package, stored under "isbt_concat_mode"; the allowed
 * values are not defined here.
 */
class ISBTSettings$ConcatenationModeSetting extends ReadOnlySetting<Integer> {
        public static final String KEY = "isbt_concat_mode";

        @Override
        public Integer get() {
            throw new RuntimeException("stub");
        }

        @Override
        public String getKey() {
            throw new RuntimeException("stub");
        }

        @Override
        public Integer getDefault() {
            throw new RuntimeException("stub");
        }

        /**
         * The body throws "stub", so no mode value, null included, is ever stored.
         */
        @Override
        public int set(Integer value) {
            throw new RuntimeException("stub");
        }
    }
