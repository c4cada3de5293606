/*
 * Wraps a native CSD record holding a phone number and a base-mode flag. Each getter and setter
 * passes the handle swigCPtr and this object to a CHC_ReceiverJNI method, so the field values are
 * never held on the Java side.
 */
package com.velviro.gnss.sdk;

/**
 * 
 * CSD信息
 *
 */
public class CHC_CSDInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CHC_CSDInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_CSDInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Zeroing swigCPtr after the first call makes any later call do nothing, including the one
    // from finalize. The JNI delete runs only when swigCMemOwn was true, and the flag is cleared
    // before that call.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_CSDInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setPhoneNumber(String value) {
    CHC_ReceiverJNI.CHC_CSDInfo_phoneNumber_set(swigCPtr, this, value);
  }

  public String getPhoneNumber() {
    return CHC_ReceiverJNI.CHC_CSDInfo_phoneNumber_get(swigCPtr, this);
  }

  public void setIsBaseMode(short value) {
    CHC_ReceiverJNI.CHC_CSDInfo_isBaseMode_set(swigCPtr, this, value);
  }

  public short getIsBaseMode() {
    return CHC_ReceiverJNI.CHC_CSDInfo_isBaseMode_get(swigCPtr, this);
  }

  public CHC_CSDInfo() {
    this(CHC_ReceiverJNI.new_CHC_CSDInfo(), true);
  }
}
