package pl.com.norveno.android.services;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Delegate responsible for handling import state and important events
 */

public interface ImporterDelegate {
    /**
     * Called when the chosen name is already in use.
     */
    public void onTableNameExists(final String name);

    public void onTableExists(final String name);

    /**
     * Called whenever the import finished. It gives an answer if import was successful or not.
     */
    public void onImportFinished(final boolean importSuccessed);

    /**
     * Reports that too many rasters were found, giving their count.
     */
    public void onTooManyRasters(final int rastersAmount);

    public MetaDatabaseHelper getHelper();
    
    public Context getContext();
}
