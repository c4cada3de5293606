/*
 * Splits the beep settings into two nested classes of the same shape, one for success and one for
 * failure. Each offers static helpers to read, set, enable, disable and reset its beep, plus two
 * nested setting classes: one for the enabled flag and one for the sound's Uri. The four protected
 * String fields are the key names for those four settings. The setting classes extend
 * ReadOnlySetting, narrow its get and getDefault to Boolean or Uri, and add a typed set overload
 * beside the set(Object) they override.
 */
package com.welvavex.mcs.barcode.v1;

import android.net.Uri;

public class BeepSettings {

    // These are only meant to be accessed internally
    protected static final String SUCCESS_BEEP_URI = "success_beep_uri";
    /**
     * In Java, protected also opens these keys to subclasses in other packages, not only to this
     * package. Success and failure each get one Uri key and one enabled key.
     */
    protected static final String SUCCESS_BEEP_ENABLED = "success_beep_enabled";
    protected static final String FAIL_BEEP_URI = "fail_beep_uri";
    protected static final String FAIL_BEEP_ENABLED = "fail_beep_enabled";

    public BeepSettings() {
        throw new RuntimeException("stub");
    }

    /**
     * The static helpers here and the SuccessBeepEnable and SuccessBeepUri classes below are two
     * separate ways in to the success beep's flag and Uri. The helpers return a boolean, a Uri or
     * an int.
     */
    public static class successBeep {
        public successBeep() {
            throw new RuntimeException("stub");
        }

        public static boolean getEnabled() {
            throw new RuntimeException("stub");
        }

        public static Uri getBeepUri() {
            throw new RuntimeException("stub");
        }

        public static int enable() {
            throw new RuntimeException("stub");
        }

        public static int disable() {
            throw new RuntimeException("stub");
        }

        /**
         * The primitive boolean parameter means a Boolean argument is unboxed before the call, so
         * passing a null Boolean throws NullPointerException at the call site.
         * SuccessBeepEnable.set(Boolean) takes the boxed type instead.
         */
        public static int setEnabled(boolean value) {
            throw new RuntimeException("stub");
        }

        public static int setBeepUri(Uri uri) {
            throw new RuntimeException("stub");
        }

        public static int resetToDefaultBeep() {
            throw new RuntimeException("stub");
        }

        public static class SuccessBeepEnable extends ReadOnlySetting {
            public SuccessBeepEnable() {
                throw new RuntimeException("stub");
            }

            @Override
            public Boolean get() {
                throw new RuntimeException("stub");
            }

            @Override
            public Boolean getDefault() {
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

            public int set(Boolean value) {
                throw new RuntimeException("stub");
            }

            @Override
            public int set(Object value) {
                throw new RuntimeException("stub");
            }
        }

        /**
         * Same shape as SuccessBeepEnable, with Uri in place of Boolean for get, getDefault and
         * the typed set overload.
         */
        public static class SuccessBeepUri extends ReadOnlySetting {
            public SuccessBeepUri() {
                throw new RuntimeException("stub");
            }

            @Override
            public Uri get() {
                throw new RuntimeException("stub");
            }

            @Override
            public Uri getDefault() {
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

            /**
             * Chosen when the argument's static type is Uri; a Uri held in an Object variable
             * reaches set(Object) instead.
             */
            public int set(Uri value) {
                throw new RuntimeException("stub");
            }

            @Override
            public int set(Object value) {
                throw new RuntimeException("stub");
            }
        }
    }

    /**
     * Mirrors successBeep member for member for the failure beep, but the two are separate
     * classes, so a change to one class's API does not carry over to the other.
     */
    public static class failureBeep {
        public failureBeep() {
            throw new RuntimeException("stub");
        }

        public static boolean getEnabled() {
            throw new RuntimeException("stub");
        }

        public static Uri getBeepUri() {
            throw new RuntimeException("stub");
        }

        public static int enable() {
            throw new RuntimeException("stub");
        }

        public static int disable() {
            throw new RuntimeException("stub");
        }

        /**
         * As in successBeep, a null Boolean passed here fails on unboxing before the method body
         * runs.
         */
        public static int setEnabled(boolean value) {
            throw new RuntimeException("stub");
        }

        public static int setBeepUri(Uri uri) {
            throw new RuntimeException("stub");
        }

        public static int resetToDefaultBeep() {
            throw new RuntimeException("stub");
        }

        /**
         * Failure-side counterpart of SuccessBeepEnable, likewise narrowing get and getDefault to
         * Boolean.
         */
        public static class FailureBeepEnable extends ReadOnlySetting {
            public FailureBeepEnable() {
                throw new RuntimeException("stub");
            }

            @Override
            public Boolean get() {
                throw new RuntimeException("stub");
            }

            @Override
            public Boolean getDefault() {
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

            /**
             * Picked only for arguments whose static type is Boolean; any other argument type
             * resolves to set(Object).
             */
            public int set(Boolean value) {
                throw new RuntimeException("stub");
            }

            @Override
            public int set(Object value) {
                throw new RuntimeException("stub");
            }
        }

        /**
         * Failure-side counterpart of SuccessBeepUri, narrowing get and getDefault to Uri.
         */
        public static class FailureBeepUri extends ReadOnlySetting {
            public FailureBeepUri() {
                throw new RuntimeException("stub");
            }

            @Override
            public Uri get() {
                throw new RuntimeException("stub");
            }

            @Override
            public Uri getDefault() {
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

            /**
             * As in SuccessBeepUri, overload resolution sends only statically typed Uri arguments
             * here.
             */
            public int set(Uri value) {
                throw new RuntimeException("stub");
            }

            @Override
            public int set(Object value) {
                throw new RuntimeException("stub");
            }
        }
    }
}
