package com.velviro.gnss.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GNSS receiver SDK's command list (the vendor SDK cannot be had), filled by
 * CHC_Receiver.
 */
public class CHC_CMDRef {
  private final List<CHC_CMD> cmds = new ArrayList<>();

  public CHC_CMDRef() {
  }

  void add(CHC_CMD cmd) {
    cmds.add(cmd);
  }

  public CHC_CMD[] getCmds() {
    return cmds.toArray(new CHC_CMD[0]);
  }
}
