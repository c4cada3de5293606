/*
 * Integer ids for data-binding property names. DataBinderMapperImpl.InnerBrLookup maps these same
 * numbers back to their names, so the two must stay in step.
 */
package pl.com.norveno.android.apps.mlaslite8;

public class BR {
  public static final int _all = 0;

  public static final int createDate = 1;

  public static final int description = 2;

  public static final int droneName = 3;

  public static final int exportConfig = 4;

  public static final int flightHeight = 5;

  public static final int fragmentCls = 6;

  public static final int item = 7;

  public static final int scaleFactor = 8;

  public static final int viewModel = 9;
}
