package com.velviro.gnss.sdk;

/**
 * Stand-in for the GNSS receiver SDK's command (the vendor SDK cannot be had): the bytes to write to
 * the receiver.
 */
public class CHC_CMD {
  private final byte[] cmd;

  CHC_CMD(byte[] cmd) {
    this.cmd = cmd;
  }

  public byte[] getCmd() {
    return cmd;
  }
}
