/*
 * Once the user finishes selecting, extentSelected either sends the extent as a local broadcast
 * for printing or shows a toast when the drawn geometry is invalid.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.commons.MapViewEvents;

/**
 * Picks the rectangle of the map to print and hands it on as the print broadcast, in the same
 * coordinate system as the share dialog's print (EPSG:2180).
 */
public class PrintExtentPickerTool extends ExtentPickerTool {

    /**
     * Used both to convert the WKT and as the SRID extra, so the two always agree.
     */
    private static final int PRINT_SRID = 2180;

    public PrintExtentPickerTool() {
        super(true);
    }

    /**
     * Restores a picker from saved instance state through the superclass.
     */
    public PrintExtentPickerTool(Bundle onSaveInstanceState) {
        super(onSaveInstanceState);
    }

    @Override
    protected void extentSelected() {
        if (viewDelegate.isExtentGeometryValid()) {
            Intent broadcast = new Intent(MapViewEvents.ACTION_PRINT_MAP_EXTENT);
            broadcast.putExtra(EXTENT_GEOMETRY_WKT_PARAM, viewDelegate.getExtentGeometryWKT(PRINT_SRID));
            broadcast.putExtra(GEOMETRY_SRID_PARAM, PRINT_SRID);
            getMapComponent().getLocalBroadcastManager().sendBroadcast(broadcast);
        } else {
            // Invalid extent: nothing is broadcast, and only a short message is shown.
            Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_invalid, Toast.LENGTH_SHORT).show();
        }
    }
}
