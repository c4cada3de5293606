/*
 * Reports firmware update progress through a native record holding a short downloadStatus and an
 * enum status. Each field is read and written through CHC_ReceiverJNI with the pointer held here.
 * The record is freed by delete or finalize only when this object owns it.
 */
package com.velviro.gnss.sdk;

public class CHC_FirmwareUpdateStatus {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CHC_FirmwareUpdateStatus(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_FirmwareUpdateStatus obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Repeat calls do nothing: ownership is cleared before the free and the pointer is zeroed after
   * it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_FirmwareUpdateStatus(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setDownloadStatus(short value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateStatus_downloadStatus_set(swigCPtr, this, value);
  }

  public short getDownloadStatus() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateStatus_downloadStatus_get(swigCPtr, this);
  }

  /**
   * A null status throws NullPointerException at swigValue before reaching native code.
   */
  public void setStatus(CHC_FIRMWARE_UPDATEING_STATUS value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateStatus_status_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FIRMWARE_UPDATEING_STATUS getStatus() {
    return CHC_FIRMWARE_UPDATEING_STATUS.swigToEnum(CHC_ReceiverJNI.CHC_FirmwareUpdateStatus_status_get(swigCPtr, this));
  }

  /**
   * Allocates a fresh native record and makes this wrapper its owner.
   */
  public CHC_FirmwareUpdateStatus() {
    this(CHC_ReceiverJNI.new_CHC_FirmwareUpdateStatus(), true);
  }

}
