package pl.com.jaldetra.pdfprint;

import android.app.IntentService;
import android.content.Intent;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;

import pl.com.jaldetra.pdfprint.drawers.VectorDrawer;
import pl.com.jaldetra.pdfprint.drawingcontainers.PdfContainer;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Frame_;
import pl.com.norveno.android.mapview.maptools.model.Item_;

/**
 * Prints the picked map extent ("geometryWkt" in the CRS "geometrySrid", optional "title") to a
 * one-page A4 PDF: the vector layers inside a bordered frame. Progress goes out as "actionProgress"
 * broadcasts (from the drawers); the end as "actionDone" with the file's path in "pdfPath", or
 * without it when printing failed.
 */
public class PdfPrintService extends IntentService {

    public static final String ACTION_DONE = "actionDone";
    public static final String PDF_PATH = "pdfPath";

    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 20;

    public PdfPrintService() {
        super("PdfPrintService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent done = new Intent(ACTION_DONE);
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        try {
            Envelope envelope = new WKTReader().read(intent.getStringExtra("geometryWkt")).getEnvelopeInternal();
            PrintRequestParams params = new PrintRequestParams(
                    new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY()),
                    intent.getIntExtra("geometrySrid", 2180), intent.getStringExtra("title"));

            Frame_ frame = new Frame_();
            frame.setPositionx(MARGIN);
            frame.setPositiony(MARGIN);
            frame.setBorderpx(1);
            Item_ vectorFrame = new Item_();
            vectorFrame.setFrame(frame);

            PdfContainer container = new PdfContainer(PAGE_WIDTH - 2 * MARGIN, PAGE_HEIGHT - 2 * MARGIN, MARGIN, MARGIN);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            MapViewSettings settings = new MapViewSettings(metrics.xdpi, metrics, PAGE_WIDTH, PAGE_HEIGHT);
            new VectorDrawer(helper).putVectorsOnCanvas(vectorFrame, container.getCanvas(), settings, params);
            VectorDrawer.putBorder(vectorFrame, container.getCanvas(), MARGIN, PAGE_WIDTH - MARGIN, PAGE_HEIGHT - MARGIN);
            VectorDrawer.putDocumentTitle(container.getCanvas(), params, vectorFrame);

            File pdf = new File(getExternalFilesDir(null), "print_" + System.currentTimeMillis() + ".pdf");
            container.saveToFile(pdf);
            done.putExtra(PDF_PATH, pdf.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
