package pl.com.norveno.android.libs.rtk;

 /**
  * The ordinal is passed to rtklib as the mode number, so reordering or inserting constants
  * changes the mode sent.
  */
 public enum PositioningMode {
    SINGLE, //Single
    DGPS,
    KINEMA,//Kinematic
    STATIC,
    MOVEB,
    FIXED,
    PPP_KINEMA, //Precise Point Positioning Kinematic
    PPP_STATIC, //Precise Point Positioning Static
    PPP_FIXED //Precise Point Positioning Fixed
}
