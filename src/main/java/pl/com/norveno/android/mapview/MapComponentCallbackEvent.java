/*
 * Callbacks to toggle a progress display, request a redraw and show a message.
 */
package pl.com.norveno.android.mapview;

public interface MapComponentCallbackEvent
{
    public void onMapProgressUpdate(boolean show);

    public void onMapInvalidateNeeded();

    public void onMessageShow(Object source);
}
