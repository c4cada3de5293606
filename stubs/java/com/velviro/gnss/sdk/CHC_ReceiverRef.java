package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's receiver handle (the vendor SDK cannot be had): it keeps the
 * configuration it was made with and the connection method set on it.
 */
public class CHC_ReceiverRef {
  final String configPath;
  final CHC_RECEIVER_TYPE receiverType;
  final CHC_OEM_TYPE oemType;
  CHC_CONNECTION_METHOD connectionMethod;

  public CHC_ReceiverRef(String configPath, CHC_RECEIVER_TYPE receiverType, CHC_OEM_TYPE oemType) {
    this.configPath = configPath;
    this.receiverType = receiverType;
    this.oemType = oemType;
  }
}
