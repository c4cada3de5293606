package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * Boolean setting under the key "isbt_enable"; this is the only ISBT setting that overrides
 * isDefaultValue.
 */
class ISBTSettings$EnableSetting extends ReadOnlySetting<Boolean> {
        public static final String ISBT_ENABLE = "isbt_enable";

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
         * The body throws "stub" for every input, so the flag is never changed through this path.
         */
        @Override
        public int set(Boolean value) {
            throw new RuntimeException("stub");
        }
    }
