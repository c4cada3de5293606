/*
 * Wraps a native heartbeat record with a serial-number string structure, a version, a solve status
 * and network and satellite status ints. Each accessor forwards swigCPtr and this to
 * CHC_ReceiverJNI. The serial number travels as another wrapper's handle, and solveStatus is
 * converted between CHC_SOLVE_STATUS and its int.
 */
package com.velviro.gnss.sdk;

public class CHC_CloudHeartBeatStatus {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CHC_CloudHeartBeatStatus(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_CloudHeartBeatStatus obj) {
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
        CHC_ReceiverJNI.delete_CHC_CloudHeartBeatStatus(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setSn(CHC_StringStruct value) {
    // getCPtr turns a null value into handle 0, so the native side receives 0 rather than a
    // NullPointerException being thrown here. The value object is passed as well as its handle.
    CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_sn_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  public CHC_StringStruct getSn() {
    // A zero handle becomes null. Otherwise the new wrapper is built with cMemoryOwn false, so
    // calling delete() on it only clears its handle and never passes that handle to a JNI delete.
    long cPtr = CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_sn_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  public void setVersion(int value) {
    CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_version_set(swigCPtr, this, value);
  }

  public int getVersion() {
    return CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_version_get(swigCPtr, this);
  }

  public void setSolveStatus(CHC_SOLVE_STATUS value) {
    CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_solveStatus_set(swigCPtr, this, value.swigValue());
  }

  public CHC_SOLVE_STATUS getSolveStatus() {
    return CHC_SOLVE_STATUS.swigToEnum(CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_solveStatus_get(swigCPtr, this));
  }

  public void setNetSignalStatus(int value) {
    CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_netSignalStatus_set(swigCPtr, this, value);
  }

  public int getNetSignalStatus() {
    return CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_netSignalStatus_get(swigCPtr, this);
  }

  public void setSatStatus(int value) {
    CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_satStatus_set(swigCPtr, this, value);
  }

  public int getSatStatus() {
    return CHC_ReceiverJNI.CHC_CloudHeartBeatStatus_satStatus_get(swigCPtr, this);
  }

  public CHC_CloudHeartBeatStatus() {
    this(CHC_ReceiverJNI.new_CHC_CloudHeartBeatStatus(), true);
  }

}
