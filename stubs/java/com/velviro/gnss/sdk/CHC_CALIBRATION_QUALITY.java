package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_CALIBRATION_QUALITY (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_CALIBRATION_QUALITY {
  CHC_CALIBRATION_QUALITY_NONE;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_CALIBRATION_QUALITY swigToEnum(int swigValue) {
    CHC_CALIBRATION_QUALITY[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_CALIBRATION_QUALITY.class + " with value " + swigValue);
  }
}
