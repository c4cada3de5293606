/*
 * Holds the header of a recorded data file in native memory and exposes its fields through get/set
 * pairs that each pass the stored pointer to CHC_ReceiverJNI. Enum fields travel as integer codes
 * via swigValue() and swigToEnum(), string and numeric fields pass directly, and the CHC_Time and
 * CHC_Position3D fields go by their own native pointers. The public constructor allocates a record
 * this object owns; delete() releases it once and finalize() calls delete() as a fallback.
 */
package com.velviro.gnss.sdk;

public class CHC_FileRecordFileHeader {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing pointer; cMemoryOwn true makes this object responsible for freeing it, false
   * leaves freeing to whoever allocated it.
   */
  protected CHC_FileRecordFileHeader(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so a null header handed to a native call arrives as pointer 0.
   */
  protected static long getCPtr(CHC_FileRecordFileHeader obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so two threads calling delete() together, or delete() racing finalize(), cannot
   * both pass the pointer check and free the record twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CHC_ReceiverJNI.delete_CHC_FileRecordFileHeader(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setTime(CHC_Time value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_time_set(swigCPtr, this, CHC_Time.getCPtr(value), value);
  }

  public CHC_Time getTime() {
    long cPtr = CHC_ReceiverJNI.CHC_FileRecordFileHeader_time_get(swigCPtr, this);
    // The CHC_Time returned is built with ownership false, so deleting it never frees header
    // memory.
    return (cPtr == 0) ? null : new CHC_Time(cPtr, false);
  }

  public void setOemType(CHC_OEM_TYPE value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_oemType_set(swigCPtr, this, value.swigValue());
  }

  public CHC_OEM_TYPE getOemType() {
    // A code stored on the native side that no CHC_OEM_TYPE constant carries makes swigToEnum
    // throw IllegalArgumentException.
    return CHC_OEM_TYPE.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordFileHeader_oemType_get(swigCPtr, this));
  }

  public void setAntHeight(float value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_antHeight_set(swigCPtr, this, value);
  }

  public float getAntHeight() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_antHeight_get(swigCPtr, this);
  }

  public void setDeviceId(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_deviceId_set(swigCPtr, this, value);
  }

  public String getDeviceId() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_deviceId_get(swigCPtr, this);
  }

  public void setModel(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_model_set(swigCPtr, this, value);
  }

  public String getModel() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_model_get(swigCPtr, this);
  }

  public void setAnteType(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_anteType_set(swigCPtr, this, value);
  }

  public String getAnteType() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_anteType_get(swigCPtr, this);
  }

  public void setSurveyMethod(CHC_FILE_RECORD_SURVEY_METHOD value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_surveyMethod_set(swigCPtr, this, value.swigValue());
  }

  public CHC_FILE_RECORD_SURVEY_METHOD getSurveyMethod() {
    // As with the OEM type, a survey-method code with no matching constant throws instead of
    // returning null.
    return CHC_FILE_RECORD_SURVEY_METHOD.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordFileHeader_surveyMethod_get(swigCPtr, this));
  }

  public void setObserver(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_observer_set(swigCPtr, this, value);
  }

  public String getObserver() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_observer_get(swigCPtr, this);
  }

  public void setAgency(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_agency_set(swigCPtr, this, value);
  }

  public String getAgency() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_agency_get(swigCPtr, this);
  }

  public void setPosition(CHC_Position3D value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_position_set(swigCPtr, this, CHC_Position3D.getCPtr(value), value);
  }

  public CHC_Position3D getPosition() {
    long cPtr = CHC_ReceiverJNI.CHC_FileRecordFileHeader_position_get(swigCPtr, this);
    return (cPtr == 0) ? null : new CHC_Position3D(cPtr, false);
  }

  public void setMarkerName(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_markerName_set(swigCPtr, this, value);
  }

  public String getMarkerName() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_markerName_get(swigCPtr, this);
  }

  public void setMarkerNumber(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_markerNumber_set(swigCPtr, this, value);
  }

  public String getMarkerNumber() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_markerNumber_get(swigCPtr, this);
  }

  public void setFirmVersion(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_firmVersion_set(swigCPtr, this, value);
  }

  public String getFirmVersion() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_firmVersion_get(swigCPtr, this);
  }

  public void setAntSn(String value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_antSn_set(swigCPtr, this, value);
  }

  public String getAntSn() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_antSn_get(swigCPtr, this);
  }

  public void setInternal(CHC_DATA_FREQUENCY value) {
    // Stores the frequency as its integer code; a null argument throws NullPointerException before
    // the native call.
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_internal_set(swigCPtr, this, value.swigValue());
  }

  public CHC_DATA_FREQUENCY getInternal() {
    return CHC_DATA_FREQUENCY.swigToEnum(CHC_ReceiverJNI.CHC_FileRecordFileHeader_internal_get(swigCPtr, this));
  }

  public void setStationType(char value) {
    CHC_ReceiverJNI.CHC_FileRecordFileHeader_stationType_set(swigCPtr, this, value);
  }

  public char getStationType() {
    return CHC_ReceiverJNI.CHC_FileRecordFileHeader_stationType_get(swigCPtr, this);
  }

  public CHC_FileRecordFileHeader() {
    // Allocates a fresh native header and owns it, so this instance must be deleted, or left to
    // finalize(), to free it.
    this(CHC_ReceiverJNI.new_CHC_FileRecordFileHeader(), true);
  }

}
