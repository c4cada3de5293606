/*
 * Wraps a native cloud login record: account, password, serial number, registration code and a
 * reserved field held as string structures, plus a registration year, month and day. Every
 * accessor forwards swigCPtr and this to CHC_ReceiverJNI. String fields move as handles taken from
 * CHC_StringStruct wrappers, with 0 for null on the way in and null for 0 on the way out.
 */
package com.velviro.gnss.sdk;

public class CHC_CloudLoginInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * The owner flag chooses who frees the native record. It is true for the public constructor and
   * false for wrappers handed out by other records' getters, so the same handle is never passed to
   * delete twice from two owning wrappers.
   */
  protected CHC_CloudLoginInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_CloudLoginInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // The checks run inside a synchronized method, so a concurrent explicit delete() and
    // finalize() cannot both see a nonzero handle with ownership set.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_CloudLoginInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAccount(CHC_StringStruct value) {
    // Both getCPtr(value) and value itself are passed, so a null account reaches the native setter
    // as handle 0.
    CHC_ReceiverJNI.CHC_CloudLoginInfo_account_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  public CHC_StringStruct getAccount() {
    // The returned wrapper is built with cMemoryOwn false. It views the record's own field and is
    // not an independent copy, so changes made through it are assumed to land in this record.
    long cPtr = CHC_ReceiverJNI.CHC_CloudLoginInfo_account_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  public void setPassword(CHC_StringStruct value) {
    CHC_ReceiverJNI.CHC_CloudLoginInfo_password_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  public CHC_StringStruct getPassword() {
    long cPtr = CHC_ReceiverJNI.CHC_CloudLoginInfo_password_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  public void setSn(CHC_StringStruct value) {
    CHC_ReceiverJNI.CHC_CloudLoginInfo_sn_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  public CHC_StringStruct getSn() {
    long cPtr = CHC_ReceiverJNI.CHC_CloudLoginInfo_sn_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  public void setRegCode(CHC_StringStruct value) {
    CHC_ReceiverJNI.CHC_CloudLoginInfo_regCode_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  public CHC_StringStruct getRegCode() {
    long cPtr = CHC_ReceiverJNI.CHC_CloudLoginInfo_regCode_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  public void setRegYear(int value) {
    // The year crosses as an int while month and day use short, so values such as 2024 and 12 fit
    // their respective types.
    CHC_ReceiverJNI.CHC_CloudLoginInfo_regYear_set(swigCPtr, this, value);
  }

  public int getRegYear() {
    return CHC_ReceiverJNI.CHC_CloudLoginInfo_regYear_get(swigCPtr, this);
  }

  public void setRegMonth(short value) {
    CHC_ReceiverJNI.CHC_CloudLoginInfo_regMonth_set(swigCPtr, this, value);
  }

  public short getRegMonth() {
    return CHC_ReceiverJNI.CHC_CloudLoginInfo_regMonth_get(swigCPtr, this);
  }

  public void setRegDay(short value) {
    CHC_ReceiverJNI.CHC_CloudLoginInfo_regDay_set(swigCPtr, this, value);
  }

  public short getRegDay() {
    return CHC_ReceiverJNI.CHC_CloudLoginInfo_regDay_get(swigCPtr, this);
  }

  public void setReserved(CHC_StringStruct value) {
    CHC_ReceiverJNI.CHC_CloudLoginInfo_reserved_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  public CHC_StringStruct getReserved() {
    long cPtr = CHC_ReceiverJNI.CHC_CloudLoginInfo_reserved_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  public CHC_CloudLoginInfo() {
    this(CHC_ReceiverJNI.new_CHC_CloudLoginInfo(), true);
  }

}
