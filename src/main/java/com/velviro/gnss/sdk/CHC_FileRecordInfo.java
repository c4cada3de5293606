/*
 * Gives Java access to a native file-recording settings record. Each instance holds a native
 * pointer in swigCPtr and an ownership flag. Every getter and setter passes that pointer and this
 * object to a CHC_ReceiverJNI call that reads or writes one field of the native record. Enum
 * fields cross as int codes through swigValue and swigToEnum. Nested CHC_StringStruct fields come
 * back as wrappers that do not own their memory. delete, called directly or from finalize,
 * releases the native memory, and only when this object owns it.
 */
package com.velviro.gnss.sdk;

public class CHC_FileRecordInfo {
  /**
   * True when this object must free the native record. delete clears it before freeing, so the
   * free runs at most once.
   */
  protected transient boolean swigCMemOwn;
  /**
   * Address of the native record, or 0 once delete has run. Each accessor passes it to the native
   * call without checking it first.
   */
  private transient long swigCPtr;

  /**
   * Wraps an existing native pointer without allocating anything. cMemoryOwn decides whether
   * delete will later free cPtr, so pass true only when this wrapper is to be its owner.
   */
  protected CHC_FileRecordInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns the raw pointer for use in native calls. A null object maps to 0 instead of throwing.
   */
  protected static long getCPtr(CHC_FileRecordInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete when the garbage collector reclaims this object, so an owned record that was never
   * deleted explicitly is still freed then. When that happens is up to the collector.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native record at most once. The flag is cleared before the native delete, and the
   * pointer is zeroed afterwards whether or not it was owned, so a second call or a later finalize
   * does nothing. synchronized stops two threads from freeing the same pointer together.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_FileRecordInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setName(String value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_name_set(swigCPtr, this, value);
  }

  public String getName() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_name_get(swigCPtr, this);
  }

  /**
   * Enable flags such as startTimeEnable are carried as short values and written straight to the
   * native field. No range check happens on the Java side.
   */
  public void setStartTimeEnable(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_startTimeEnable_set(swigCPtr, this, value);
  }

  public short getStartTimeEnable() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_startTimeEnable_get(swigCPtr, this);
  }

  /**
   * startHour, startMinute and duration take a long that goes unchanged to the native field.
   * Nothing here limits it to a valid hour or minute.
   */
  public void setStartHour(long value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_startHour_set(swigCPtr, this, value);
  }

  public long getStartHour() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_startHour_get(swigCPtr, this);
  }

  public void setStartMinute(long value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_startMinute_set(swigCPtr, this, value);
  }

  public long getStartMinute() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_startMinute_get(swigCPtr, this);
  }

  public void setDuration(long value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_duration_set(swigCPtr, this, value);
  }

  public long getDuration() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_duration_get(swigCPtr, this);
  }

  public void setCycleStorage(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_cycleStorage_set(swigCPtr, this, value);
  }

  public short getCycleStorage() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_cycleStorage_get(swigCPtr, this);
  }

  public void setHcnFmt(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_hcnFmt_set(swigCPtr, this, value);
  }

  public short getHcnFmt() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_hcnFmt_get(swigCPtr, this);
  }

  public void setRinexFmt(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_rinexFmt_set(swigCPtr, this, value);
  }

  public short getRinexFmt() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_rinexFmt_get(swigCPtr, this);
  }

  public void setInternalMemory(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_internalMemory_set(swigCPtr, this, value);
  }

  public short getInternalMemory() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_internalMemory_get(swigCPtr, this);
  }

  /**
   * Enum setters call value.swigValue() first, so a null argument throws NullPointerException
   * before any native call is made.
   */
  public void setFtpPushChannel(CHC_FTP_SERVER value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_ftpPushChannel_set(swigCPtr, this, value.swigValue());
  }

  /**
   * The native int code is turned back into a constant by CHC_FTP_SERVER.swigToEnum. The other
   * enum getters below work the same way with their own enum types.
   */
  public CHC_FTP_SERVER getFtpPushChannel() {
    return CHC_FTP_SERVER.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordInfo_ftpPushChannel_get(swigCPtr, this));
  }

  public void setSampleFreq(CHC_DATA_FREQUENCY value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_sampleFreq_set(swigCPtr, this, value.swigValue());
  }

  public CHC_DATA_FREQUENCY getSampleFreq() {
    return CHC_DATA_FREQUENCY.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordInfo_sampleFreq_get(swigCPtr, this));
  }

  public void setMethod(CHC_FILE_RECORD_METHOD value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_method_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_RECORD_METHOD getMethod() {
    return CHC_FILE_RECORD_METHOD.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordInfo_method_get(swigCPtr, this));
  }

  public void setTimePeriod(CHC_FILE_RECORD_RECORD_TIME_PERIOD value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_timePeriod_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_RECORD_RECORD_TIME_PERIOD getTimePeriod() {
    return CHC_FILE_RECORD_RECORD_TIME_PERIOD.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordInfo_timePeriod_get(swigCPtr, this));
  }

  public void setTotalMemory(CHC_FILE_RECORD_TOTAL_MEMORY value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_totalMemory_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_RECORD_TOTAL_MEMORY getTotalMemory() {
    return CHC_FILE_RECORD_TOTAL_MEMORY.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordInfo_totalMemory_get(swigCPtr, this));
  }

  public void setElevMask(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_elevMask_set(swigCPtr, this, value);
  }

  public short getElevMask() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_elevMask_get(swigCPtr, this);
  }

  public void setPointName(String value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_pointName_set(swigCPtr, this, value);
  }

  public String getPointName() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_pointName_get(swigCPtr, this);
  }

  /**
   * Writes only the length field. Nothing in this class keeps it in step with the string stored by
   * setPointName, so the caller must set both.
   */
  public void setPointNameLength(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_pointNameLength_set(swigCPtr, this, value);
  }

  public short getPointNameLength() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_pointNameLength_get(swigCPtr, this);
  }

  public void setAntHeight(float value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_antHeight_set(swigCPtr, this, value);
  }

  public float getAntHeight() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_antHeight_get(swigCPtr, this);
  }

  public void setAnteType(String value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_anteType_set(swigCPtr, this, value);
  }

  public String getAnteType() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_anteType_get(swigCPtr, this);
  }

  public void setSurveyMethod(CHC_FILE_RECORD_SURVEY_METHOD value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_surveyMethod_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_RECORD_SURVEY_METHOD getSurveyMethod() {
    return CHC_FILE_RECORD_SURVEY_METHOD.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordInfo_surveyMethod_get(swigCPtr, this));
  }

  public void setRecordId(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_recordId_set(swigCPtr, this, value);
  }

  public short getRecordId() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_recordId_get(swigCPtr, this);
  }

  public void setHcmFmt(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_hcmFmt_set(swigCPtr, this, value);
  }

  public short getHcmFmt() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_hcmFmt_get(swigCPtr, this);
  }

  public void setHrcFmt(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_hrcFmt_set(swigCPtr, this, value);
  }

  public short getHrcFmt() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_hrcFmt_get(swigCPtr, this);
  }

  public void setRinexdFmt(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_rinexdFmt_set(swigCPtr, this, value);
  }

  public short getRinexdFmt() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_rinexdFmt_get(swigCPtr, this);
  }

  public void setBinexFmt(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_binexFmt_set(swigCPtr, this, value);
  }

  public short getBinexFmt() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_binexFmt_get(swigCPtr, this);
  }

  public void setStartDateEnable(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_startDateEnable_set(swigCPtr, this, value);
  }

  public short getStartDateEnable() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_startDateEnable_get(swigCPtr, this);
  }

  /**
   * The year travels as an int, while month and day use short. None of them is checked against a
   * calendar before reaching the native field.
   */
  public void setStartYear(int value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_startYear_set(swigCPtr, this, value);
  }

  public int getStartYear() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_startYear_get(swigCPtr, this);
  }

  public void setStartMonth(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_startMonth_set(swigCPtr, this, value);
  }

  public short getStartMonth() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_startMonth_get(swigCPtr, this);
  }

  public void setStartDay(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_startDay_set(swigCPtr, this, value);
  }

  public short getStartDay() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_startDay_get(swigCPtr, this);
  }

  public void setClockSharp(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_clockSharp_set(swigCPtr, this, value);
  }

  public short getClockSharp() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_clockSharp_get(swigCPtr, this);
  }

  public void setSingleSampling(short value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_singleSampling_set(swigCPtr, this, value);
  }

  public short getSingleSampling() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_singleSampling_get(swigCPtr, this);
  }

  public void setMemeryStorage(long value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_memeryStorage_set(swigCPtr, this, value);
  }

  public long getMemeryStorage() {
    return CHC_ReceiverJNI.CHC_FileRecordInfo_memeryStorage_get(swigCPtr, this);
  }

  /**
   * Sends both value's native pointer and value itself. A null value reaches the native call as
   * pointer 0 through getCPtr, and value's own ownership flag is left unchanged.
   */
  public void setObserver(CHC_StringStruct value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_observer_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  /**
   * A native pointer of 0 yields null. Otherwise the wrapper is built with ownership false, so
   * deleting or finalizing the returned object never frees the memory it points at.
   */
  public CHC_StringStruct getObserver() {
    long cPtr = CHC_ReceiverJNI.CHC_FileRecordInfo_observer_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  public void setAgency(CHC_StringStruct value) {
    CHC_ReceiverJNI.CHC_FileRecordInfo_agency_set(swigCPtr, this, CHC_StringStruct.getCPtr(value), value);
  }

  /**
   * Works like getObserver: null for pointer 0, otherwise a wrapper that does not own its pointer.
   */
  public CHC_StringStruct getAgency() {
    long cPtr = CHC_ReceiverJNI.CHC_FileRecordInfo_agency_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_StringStruct(cPtr, false);
  }

  /**
   * Allocates a fresh native record and marks this wrapper as its owner, so delete or finalize
   * will free it.
   */
  public CHC_FileRecordInfo() {
    this(CHC_ReceiverJNI.new_CHC_FileRecordInfo(), true);
  }

}
