package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_GSENSOR_CALIBRATE_RESULT (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_GSENSOR_CALIBRATE_RESULT {
  CHC_GSENSOR_CALIBRATE_RESULT_NONE;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_GSENSOR_CALIBRATE_RESULT swigToEnum(int swigValue) {
    CHC_GSENSOR_CALIBRATE_RESULT[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_GSENSOR_CALIBRATE_RESULT.class + " with value " + swigValue);
  }
}
