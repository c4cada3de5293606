/*
 * Callback interface that receives the list position whose view holder changed.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

public interface ViewHolderChangeListener {
    public void onViewHolderChange(int position);
}
