/*
 * Carries a firmware update notice between Java and a native record. The record holds a version
 * string, its size, a new-version status, and Chinese and English notes, and the version and each
 * note have a separate length field. Every accessor forwards swigCPtr to a CHC_ReceiverJNI call.
 * delete, called directly or from finalize, frees the record only when this wrapper owns it.
 */
package com.velviro.gnss.sdk;

public class CHC_FirmwareUpdateRemind {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CHC_FirmwareUpdateRemind(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_FirmwareUpdateRemind obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The ownership flag is cleared before freeing and the pointer is zeroed after, so the native
   * delete runs at most once, even if this is called again or from finalize.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_FirmwareUpdateRemind(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Length fields are stored separately from their strings. Nothing here keeps
   * firmwareVersionLength in step with setFirmwareVersion, and the same holds for the two note
   * lengths.
   */
  public void setFirmwareVersionLength(short value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareVersionLength_set(swigCPtr, this, value);
  }

  public short getFirmwareVersionLength() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareVersionLength_get(swigCPtr, this);
  }

  public void setFirmwareVersion(String value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareVersion_set(swigCPtr, this, value);
  }

  public String getFirmwareVersion() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareVersion_get(swigCPtr, this);
  }

  /**
   * firmwareSize travels as a long and is not checked on the Java side.
   */
  public void setFirmwareSize(long value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareSize_set(swigCPtr, this, value);
  }

  public long getFirmwareSize() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareSize_get(swigCPtr, this);
  }

  /**
   * The status crosses as its int code, so a null value throws NullPointerException before the
   * native call. getStatus maps the code back with swigToEnum.
   */
  public void setStatus(CHC_FIRMWARE_NEWVERSION_STATUS value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_status_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FIRMWARE_NEWVERSION_STATUS getStatus() {
    return CHC_FIRMWARE_NEWVERSION_STATUS.swigToEnum(CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_status_get(swigCPtr, this));
  }

  public void setFirmwareNoteLengthChinese(short value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareNoteLengthChinese_set(swigCPtr, this, value);
  }

  public short getFirmwareNoteLengthChinese() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareNoteLengthChinese_get(swigCPtr, this);
  }

  public void setChineseNote(String value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_chineseNote_set(swigCPtr, this, value);
  }

  public String getChineseNote() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_chineseNote_get(swigCPtr, this);
  }

  public void setFirmwareNoteLengthEnglish(short value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareNoteLengthEnglish_set(swigCPtr, this, value);
  }

  public short getFirmwareNoteLengthEnglish() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_firmwareNoteLengthEnglish_get(swigCPtr, this);
  }

  public void setEnglishNote(String value) {
    CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_englishNote_set(swigCPtr, this, value);
  }

  public String getEnglishNote() {
    return CHC_ReceiverJNI.CHC_FirmwareUpdateRemind_englishNote_get(swigCPtr, this);
  }

  /**
   * Allocates a new native record and makes this wrapper its owner.
   */
  public CHC_FirmwareUpdateRemind() {
    this(CHC_ReceiverJNI.new_CHC_FirmwareUpdateRemind(), true);
  }

}
