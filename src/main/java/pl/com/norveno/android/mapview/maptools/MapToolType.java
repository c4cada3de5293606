/*
 * Kinds of map tool, each holding one distinct bit, so that several kinds can be joined into an
 * int mask and tested against it.
 */
package pl.com.norveno.android.mapview.maptools;

public enum MapToolType {
  /**
   * Zoom with touch gestures
   */
  ZOOM_TOUCH(1 << 0),
  /**
   * Scroll with touch gestures
   */
  SCROLL_TOUCH(1 << 1),
  PAN(1 << 2),
  ZOOM_BUTTON(1 << 3),
  SCROLL_MAP(1 << 4);
  
  public final int flag;
  
  private MapToolType(int flagValue) {
    flag = flagValue;
  }
  
  public boolean isFlagInMask(int flagMask) {
    return (flagMask & flag) != 0;
  }
  
  /**
   * createMask(PAN, ZOOM_BUTTON) gives 4 | 8 = 12; with no arguments it gives 0.
   */
  public static int createMask(MapToolType... tools) {
    int flagMask = 0;
    for (MapToolType tool : tools) {
      flagMask |= tool.flag;
    }
    return flagMask;
  }
}
