/*
 * Wraps a native routing record describing a data type sent from a source IO to a target IO at a
 * chosen frequency. All four fields are enums stored as ints through CHC_ReceiverJNI. Setters
 * convert with swigValue() and getters with swigToEnum, and the wrapper shares the same
 * handle-ownership pattern as the other records.
 */
package com.velviro.gnss.sdk;

public class CHC_DataRoutingInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CHC_DataRoutingInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_DataRoutingInfo obj) {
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
        CHC_ReceiverJNI.delete_CHC_DataRoutingInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Source and target use the same CHC_GNSS_IO_ID type. Nothing here stops them being equal, and
   * any such rule is left to the native side.
   */
  public void setSrcIO(CHC_GNSS_IO_ID value) {
    CHC_ReceiverJNI.CHC_DataRoutingInfo_srcIO_set(swigCPtr, this, value.swigValue());
  }

  public CHC_GNSS_IO_ID getSrcIO() {
    return CHC_GNSS_IO_ID.swigToEnum(CHC_ReceiverJNI.CHC_DataRoutingInfo_srcIO_get(swigCPtr, this));
  }

  public void setTgtIO(CHC_GNSS_IO_ID value) {
    CHC_ReceiverJNI.CHC_DataRoutingInfo_tgtIO_set(swigCPtr, this, value.swigValue());
  }

  public CHC_GNSS_IO_ID getTgtIO() {
    return CHC_GNSS_IO_ID.swigToEnum(CHC_ReceiverJNI.CHC_DataRoutingInfo_tgtIO_get(swigCPtr, this));
  }

  public void setData(CHC_GNSS_DATA value) {
    CHC_ReceiverJNI.CHC_DataRoutingInfo_data_set(swigCPtr, this, value.swigValue());
  }

  public CHC_GNSS_DATA getData() {
    return CHC_GNSS_DATA.swigToEnum(CHC_ReceiverJNI.CHC_DataRoutingInfo_data_get(swigCPtr, this));
  }

  public void setFrequency(CHC_DATA_FREQUENCY value) {
    CHC_ReceiverJNI.CHC_DataRoutingInfo_frequency_set(swigCPtr, this, value.swigValue());
  }

  /**
   * The native int must be one of CHC_DATA_FREQUENCY's values, 0 to 22. Any other value makes
   * swigToEnum throw IllegalArgumentException from this getter.
   */
  public CHC_DATA_FREQUENCY getFrequency() {
    return CHC_DATA_FREQUENCY.swigToEnum(CHC_ReceiverJNI.CHC_DataRoutingInfo_frequency_get(swigCPtr, this));
  }

  /**
   * The new record is owned by this wrapper, so delete() or finalize() passes its handle to
   * delete_CHC_DataRoutingInfo exactly once.
   */
  public CHC_DataRoutingInfo() {
    this(CHC_ReceiverJNI.new_CHC_DataRoutingInfo(), true);
  }

}
