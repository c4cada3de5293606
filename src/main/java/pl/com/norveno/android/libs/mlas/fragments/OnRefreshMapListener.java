/*
 * Callback asking a map to redraw, optionally zooming to extent.
 */
package pl.com.norveno.android.libs.mlas.fragments;

public interface OnRefreshMapListener {
    public void refreshMap(boolean zoomToExtent);
}
