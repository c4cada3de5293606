/*
 * Base for the PDF-print drawers, holding the meta database helper and the print action, with a
 * helper that reports tile progress through a local broadcast.
 */
package pl.com.jaldetra.pdfprint.drawers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.jaldetra.pdfprint.PdfPrintAction;
import pl.com.jaldetra.pdfprint.PdfPrintService;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public abstract class CommonDrawer {
    protected final MetaDatabaseHelper metaDatabaseHelper;
    private PdfPrintAction.ACTION action;

    CommonDrawer(MetaDatabaseHelper metaDatabaseHelper, PdfPrintAction.ACTION action) {
        this.metaDatabaseHelper = metaDatabaseHelper;
        this.action = action;
    }

    /**
     * sendBroadcastSync delivers to matching local receivers before returning, so they run on the
     * caller's thread; the intent carries the action's name and both counts as longs.
     */
    protected void publishProgress(long tilesDownloaded, long tilesToDownload) {
        // Broadcast the progress locally
        Intent intent = new Intent(metaDatabaseHelper.getContext(), PdfPrintService.class);
        intent.setAction("actionProgress");
        intent.putExtra("actionType", action.toString());
        intent.putExtra("currentTile", tilesDownloaded);
        intent.putExtra("totalTiles", tilesToDownload);

        LocalBroadcastManager.getInstance(metaDatabaseHelper.getContext()).sendBroadcastSync(intent);
    }
}
