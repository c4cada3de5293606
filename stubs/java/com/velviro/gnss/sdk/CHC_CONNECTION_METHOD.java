package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's SWIG enum CHC_CONNECTION_METHOD (the vendor SDK cannot be had); its value is
 * the constant's position.
 */
public enum CHC_CONNECTION_METHOD {
  CHC_CONNECTION_METHOD_BT;

  public final int swigValue() {
    return ordinal();
  }

  public static CHC_CONNECTION_METHOD swigToEnum(int swigValue) {
    CHC_CONNECTION_METHOD[] values = values();
    if (swigValue >= 0 && swigValue < values.length) {
      return values[swigValue];
    }
    throw new IllegalArgumentException("No enum " + CHC_CONNECTION_METHOD.class + " with value " + swigValue);
  }
}
