package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's command builder (the vendor SDK and its native library cannot
 * be had). Correction data is handed on to the receiver's board as it is, in one command.
 */
public class CHC_Receiver {
  public static int CHCUpdateConnectionMethod(CHC_ReceiverRef receiver, CHC_CONNECTION_METHOD method) {
    receiver.connectionMethod = method;
    return 0;
  }

  public static int CHCGetCmdSendDiffDataToOEM(CHC_ReceiverRef receiver, byte[] data, CHC_CMDRef cmds) {
    if (data == null || data.length == 0) {
      return -1;
    }
    cmds.add(new CHC_CMD(data.clone()));
    return 0;
  }
}
