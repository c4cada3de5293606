/*
 * Wraps a native correction record holding dx, dy and dh offsets and a tilt angle as doubles. Each
 * accessor forwards swigCPtr and this to a matching CHC_ReceiverJNI method. The record is freed
 * through delete(), either explicitly or from finalize.
 */
package com.velviro.gnss.sdk;

/**
 * 
 * 改正数
 *
 */
public class CHC_Compensationinfo {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected CHC_Compensationinfo(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(CHC_Compensationinfo obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * After swigCPtr is zeroed, any accessor passes handle 0 to the native side. Callers should
	 * not use the object after delete().
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				CHC_ReceiverJNI.delete_CHC_Compensationinfo(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public void setDx(double value) {
		CHC_ReceiverJNI.CHC_Compensationinfo_dx_set(swigCPtr, this, value);
	}

	public double getDx() {
		return CHC_ReceiverJNI.CHC_Compensationinfo_dx_get(swigCPtr, this);
	}

	public void setDy(double value) {
		CHC_ReceiverJNI.CHC_Compensationinfo_dy_set(swigCPtr, this, value);
	}

	public double getDy() {
		return CHC_ReceiverJNI.CHC_Compensationinfo_dy_get(swigCPtr, this);
	}

	public void setDh(double value) {
		CHC_ReceiverJNI.CHC_Compensationinfo_dh_set(swigCPtr, this, value);
	}

	public double getDh() {
		return CHC_ReceiverJNI.CHC_Compensationinfo_dh_get(swigCPtr, this);
	}

	public void setTiltAngle(double value) {
		CHC_ReceiverJNI.CHC_Compensationinfo_tiltAngle_set(swigCPtr, this, value);
	}

	public double getTiltAngle() {
		return CHC_ReceiverJNI.CHC_Compensationinfo_tiltAngle_get(swigCPtr, this);
	}

	/**
	 * This is the only public way to create the record, and it marks the wrapper as owner of the
	 * new handle.
	 */
	public CHC_Compensationinfo() {
		this(CHC_ReceiverJNI.new_CHC_Compensationinfo(), true);
	}
}
