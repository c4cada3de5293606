/*
 * Wraps a native course record holding a course and a speed as floats. Each accessor forwards
 * swigCPtr and this to CHC_ReceiverJNI, and delete() releases the record once when the wrapper
 * owns it.
 */
package com.velviro.gnss.sdk;

public class CHC_Course {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CHC_Course(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CHC_Course obj) {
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
        CHC_ReceiverJNI.delete_CHC_Course(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setCourse(float value) {
    CHC_ReceiverJNI.CHC_Course_course_set(swigCPtr, this, value);
  }

  public float getCourse() {
    return CHC_ReceiverJNI.CHC_Course_course_get(swigCPtr, this);
  }

  public void setSpeed(float value) {
    CHC_ReceiverJNI.CHC_Course_speed_set(swigCPtr, this, value);
  }

  public float getSpeed() {
    return CHC_ReceiverJNI.CHC_Course_speed_get(swigCPtr, this);
  }


  /**
   * Ownership is set to true here, so this wrapper's delete() or finalize() passes the handle to
   * delete_CHC_Course.
   */
  public CHC_Course() {
    this(CHC_ReceiverJNI.new_CHC_Course(), true);
  }

}
