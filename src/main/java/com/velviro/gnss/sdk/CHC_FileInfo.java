/*
 * Wraps a native file-information record behind a raw pointer: every accessor forwards that
 * pointer to CHC_ReceiverJNI, and swigCMemOwn decides whether delete(), also run from finalize(),
 * frees the native side.
 */
package com.velviro.gnss.sdk;

public class CHC_FileInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CHC_FileInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_FileInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clears the ownership flag before freeing and zeroes the pointer after, so a second call or a
   * later finalize() frees nothing twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_FileInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setName(String value) {
    CHC_ReceiverJNI.CHC_FileInfo_name_set(swigCPtr, this, value);
  }

  public String getName() {
    return CHC_ReceiverJNI.CHC_FileInfo_name_get(swigCPtr, this);
  }

  public void setFileType(CHC_FILE_TYPE value) {
    // A null value throws NullPointerException here, before any native call is made.
    CHC_ReceiverJNI.CHC_FileInfo_fileType_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_TYPE getFileType() {
    return CHC_FILE_TYPE.swigToEnum(CHC_ReceiverJNI.CHC_FileInfo_fileType_get(swigCPtr, this));
  }

  public void setFileSize(int value) {
    CHC_ReceiverJNI.CHC_FileInfo_fileSize_set(swigCPtr, this, value);
  }

  public int getFileSize() {
    return CHC_ReceiverJNI.CHC_FileInfo_fileSize_get(swigCPtr, this);
  }

  public void setDataModified(CHC_Time value) {
    CHC_ReceiverJNI.CHC_FileInfo_dataModified_set(swigCPtr, this, CHC_Time.getCPtr(value), value);
  }

  public CHC_Time getDataModified() {
    long cPtr = CHC_ReceiverJNI.CHC_FileInfo_dataModified_get(swigCPtr, this);
    // The returned CHC_Time does not own its pointer, so deleting it frees nothing; a zero pointer
    // comes back as null.
    return (cPtr == 0) ? null : new CHC_Time(cPtr, false);
  }

  public CHC_FileInfo() {
    this(CHC_ReceiverJNI.new_CHC_FileInfo(), true);
  }

}
