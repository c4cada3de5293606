package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's native deleter of file-info arrays (the vendor SDK cannot be
 * had); the stand-in holds no native memory, so it frees the handle's fields only.
 */
public class CHC_FileInfoArrayDeleter {
  public static void Delete(long cPtr) {
    if (cPtr != 0) {
      CHC_ReceiverJNI.delete_CHC_FileInfo(cPtr);
    }
  }
}
