package com.welvavex.mcs.barcode.v1.settings.symbologies;

import com.welvavex.mcs.barcode.v1.ReadOnlySetting;

/**
 * The key "gs1_databar_exp_enable" carries a "gs1_" prefix that the Limited and Omnidirectional
 * keys lack; callers must use each key exactly as written.
 */
class GS1DatabarExpandedSettings$EnableSetting extends ReadOnlySetting<Boolean> {
        public static final String DATABAR_EXP_ENABLE = "gs1_databar_exp_enable";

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
