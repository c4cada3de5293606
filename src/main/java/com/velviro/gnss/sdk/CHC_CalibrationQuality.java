/*
 * Wraps a native calibration-quality record with a numeric type, a result and a quality level.
 * Each accessor hands swigCPtr and this to CHC_ReceiverJNI. The enum fields cross that boundary as
 * ints: setters send swigValue(), and getters map the returned int back with swigToEnum.
 */
package com.velviro.gnss.sdk;

public class CHC_CalibrationQuality {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CHC_CalibrationQuality(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_CalibrationQuality obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_CalibrationQuality(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setType(short value) {
    CHC_ReceiverJNI.CHC_CalibrationQuality_type_set(swigCPtr, this, value);
  }

  public short getType() {
    return CHC_ReceiverJNI.CHC_CalibrationQuality_type_get(swigCPtr, this);
  }

  /**
   * The enum is sent as its swigValue() int, so a null argument throws NullPointerException before
   * the native setter is reached.
   */
  public void setResult(CHC_GSENSOR_CALIBRATE_RESULT value) {
    CHC_ReceiverJNI.CHC_CalibrationQuality_result_set(swigCPtr, this, value.swigValue());
  }

  public CHC_GSENSOR_CALIBRATE_RESULT getResult() {
    return CHC_GSENSOR_CALIBRATE_RESULT.swigToEnum(CHC_ReceiverJNI.CHC_CalibrationQuality_result_get(swigCPtr, this));
  }

  public void setQuality(CHC_CALIBRATION_QUALITY value) {
    CHC_ReceiverJNI.CHC_CalibrationQuality_quality_set(swigCPtr, this, value.swigValue());
  }

  public CHC_CALIBRATION_QUALITY getQuality() {
    return CHC_CALIBRATION_QUALITY.swigToEnum(CHC_ReceiverJNI.CHC_CalibrationQuality_quality_get(swigCPtr, this));
  }

  /**
   * This public constructor sets swigCMemOwn to true, so delete() or finalize() later passes the
   * handle to delete_CHC_CalibrationQuality. Wrappers built through the protected constructor with
   * false never make that call.
   */
  public CHC_CalibrationQuality() {
    this(CHC_ReceiverJNI.new_CHC_CalibrationQuality(), true);
  }

}
