/*
 * Wraps one native file-recording status record for Java. Every getter and setter passes the held
 * pointer and this object to a static CHC_ReceiverJNI bridge method, and enum fields cross as ints
 * through swigValue and swigToEnum. A wrapper either owns its record, when built by the public
 * constructor, or only views one, and delete or finalize frees an owned record at most once.
 */
package com.velviro.gnss.sdk;

public class CHC_FILE_RECORDING_STATUS {
  /**
   * Native record address; zero after delete.
   */
  private transient long swigCPtr;
  /**
   * Cleared before the native free so a repeated delete cannot free the record twice.
   */
  protected transient boolean swigCMemOwn;
  
  /**
   * Pass cMemoryOwn false when other code remains responsible for freeing cPtr.
   */
  protected CHC_FILE_RECORDING_STATUS(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Maps a null wrapper to 0 instead of throwing.
   */
  protected static long getCPtr(CHC_FILE_RECORDING_STATUS obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Frees an undeleted owned record at garbage collection; it does nothing after delete, since the
   * pointer is then zero.
   */
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so concurrent callers, including the finalizer, cannot both pass the checks and
   * free the same record.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_FILE_RECORDING_STATUS(swigCPtr);
      }
      // Cleared for non-owning views too, so this wrapper stops using the record.
      swigCPtr = 0;
    }
  }
  
  /**
   * A null value throws NullPointerException before any native call.
   */
  public void setChannelId(CHC_FILE_RECORD_CHANNEL_ID value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_channelId_set(swigCPtr, this, value.swigValue());
  }
  
  /**
   * Throws IllegalArgumentException if the stored code is outside 1 to 8.
   */
  public CHC_FILE_RECORD_CHANNEL_ID getChannelId() {
    return CHC_FILE_RECORD_CHANNEL_ID.swigToEnum(CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_channelId_get(swigCPtr, this));
  }
  
  public void setStatus(CHC_FILE_RECORD_STATUS value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_status_set(swigCPtr, this, value.swigValue());
  }
  
  public CHC_FILE_RECORD_STATUS getStatus() {
    return CHC_FILE_RECORD_STATUS.swigToEnum(CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_status_get(swigCPtr, this));
  }
  
  public void setFileSize(long value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_fileSize_set(swigCPtr, this, value);
  }
  
  public long getFileSize() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_fileSize_get(swigCPtr, this);
  }
  
  public void setFileName(String value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_fileName_set(swigCPtr, this, value);
  }
  
  public String getFileName() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_fileName_get(swigCPtr, this);
  }
  
  public void setEpochNum(long value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_epochNum_set(swigCPtr, this, value);
  }
  
  public long getEpochNum() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_epochNum_get(swigCPtr, this);
  }
  
  /**
   * The start time is kept as separate fields, year as int and the rest as short, with no range
   * check on the Java side.
   */
  public void setRecordStartTimeYear(int value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeYear_set(swigCPtr, this, value);
  }
  
  public int getRecordStartTimeYear() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeYear_get(swigCPtr, this);
  }
  
  public void setRecordStartTimeMounth(short value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeMounth_set(swigCPtr, this, value);
  }
  
  public short getRecordStartTimeMounth() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeMounth_get(swigCPtr, this);
  }
  
  public void setRecordStartTimeDay(short value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeDay_set(swigCPtr, this, value);
  }
  
  public short getRecordStartTimeDay() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeDay_get(swigCPtr, this);
  }
  
  public void setRecordStartTimeHour(short value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeHour_set(swigCPtr, this, value);
  }
  
  public short getRecordStartTimeHour() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeHour_get(swigCPtr, this);
  }
  
  public void setRecordStartTimeMinute(short value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeMinute_set(swigCPtr, this, value);
  }
  
  public short getRecordStartTimeMinute() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeMinute_get(swigCPtr, this);
  }
  
  public void setRecordStartTimeSecond(short value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeSecond_set(swigCPtr, this, value);
  }
  
  public short getRecordStartTimeSecond() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_recordStartTimeSecond_get(swigCPtr, this);
  }
  
  public void setDataCollectTime(long value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_dataCollectTime_set(swigCPtr, this, value);
  }
  
  public long getDataCollectTime() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_dataCollectTime_get(swigCPtr, this);
  }
  
  public void setDataRecordTime(long value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_dataRecordTime_set(swigCPtr, this, value);
  }
  
  public long getDataRecordTime() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_dataRecordTime_get(swigCPtr, this);
  }
  
  public void setEpochAccumulate(long value) {
    CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_epochAccumulate_set(swigCPtr, this, value);
  }
  
  public long getEpochAccumulate() {
    return CHC_ReceiverJNI.CHC_FILE_RECORDING_STATUS_epochAccumulate_get(swigCPtr, this);
  }
  
  /**
   * Allocates a new native record and marks it owned, so delete or finalize must free it.
   */
  public CHC_FILE_RECORDING_STATUS() {
    this(CHC_ReceiverJNI.new_CHC_FILE_RECORDING_STATUS(), true);
  }
  
}
