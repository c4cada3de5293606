package com.velviro.gnss.sdk;

public class CHC_FileInfoArray {
    private static final String TAG = "CHC_FileInfoArray";

    private CHC_FileInfo[] mItems = null;

    public CHC_FileInfoArray () {
    }

    public CHC_FileInfo[] getItems () {
        return mItems;
    }

    public int getLength() {
        return (mItems == null) ? 0 : mItems.length;
    }

    // Called from native code to allocate the item slots.
    private void resize(int count) {
        mItems = new CHC_FileInfo[count];
    }

    // Called from native code to wrap each native item without taking ownership.
    private void put(int index, long cItem) {
        // Items wrap native pointers with ownership false, so deleting an item never frees array
        // memory.
        mItems[index] = new CHC_FileInfo(cItem, false);
    }

    /**
     * Java code here never assigns this field.
     */
    private transient long swigCPtr = 0;

    public void delete () {
         // References taken from getItems() must not be used after this call. getLength() then
         // returns 0.
         mItems = null;
         CHC_FileInfoArrayDeleter.Delete(swigCPtr);
    }
}
