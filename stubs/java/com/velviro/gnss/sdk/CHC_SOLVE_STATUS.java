package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_SOLVE_STATUS (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_SOLVE_STATUS {
  CHC_SOLVE_STATUS_NONE;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_SOLVE_STATUS swigToEnum(int swigValue) {
    CHC_SOLVE_STATUS[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_SOLVE_STATUS.class + " with value " + swigValue);
  }
}
