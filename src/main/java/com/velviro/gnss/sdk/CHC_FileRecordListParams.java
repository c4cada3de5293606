/*
 * Wraps a native parameter record for listing recorded files: channel, path, duration, suffix list
 * and file type. Each field is read or written on its own through CHC_ReceiverJNI using the
 * pointer held in swigCPtr. delete frees the record only when this object allocated it or was
 * handed ownership of it.
 */
package com.velviro.gnss.sdk;

public class CHC_FileRecordListParams {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected CHC_FileRecordListParams(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_FileRecordListParams obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Repeat calls do nothing: ownership is dropped before the native delete and the pointer is
   * zeroed after it, so finalize cannot free the record a second time.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_FileRecordListParams(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A null channel throws NullPointerException at swigValue before any native code runs.
   * getChannelId maps the stored code back with swigToEnum.
   */
  public void setChannelId(CHC_FILE_RECORD_CHANNEL_ID value) {
    CHC_ReceiverJNI.CHC_FileRecordListParams_channelId_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_RECORD_CHANNEL_ID getChannelId() {
    return CHC_FILE_RECORD_CHANNEL_ID.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordListParams_channelId_get(swigCPtr, this));
  }

  public void setPath(String value) {
    CHC_ReceiverJNI.CHC_FileRecordListParams_path_set(swigCPtr, this, value);
  }

  public String getPath() {
    return CHC_ReceiverJNI.CHC_FileRecordListParams_path_get(swigCPtr, this);
  }

  /**
   * Unlike the long duration in CHC_FileRecordInfo, this duration is a short, and it is passed
   * through without any check.
   */
  public void setDuration(short value) {
    CHC_ReceiverJNI.CHC_FileRecordListParams_duration_set(swigCPtr, this, value);
  }

  public short getDuration() {
    return CHC_ReceiverJNI.CHC_FileRecordListParams_duration_get(swigCPtr, this);
  }

  public void setSuffixList(String value) {
    CHC_ReceiverJNI.CHC_FileRecordListParams_suffixList_set(swigCPtr, this, value);
  }

  public String getSuffixList() {
    return CHC_ReceiverJNI.CHC_FileRecordListParams_suffixList_get(swigCPtr, this);
  }

  public void setFileType(CHC_FILE_TYPE value) {
    CHC_ReceiverJNI.CHC_FileRecordListParams_fileType_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_TYPE getFileType() {
    return CHC_FILE_TYPE.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordListParams_fileType_get(swigCPtr, this));
  }

  /**
   * Allocates a new native record owned by this wrapper.
   */
  public CHC_FileRecordListParams() {
    this(CHC_ReceiverJNI.new_CHC_FileRecordListParams(), true);
  }

}
