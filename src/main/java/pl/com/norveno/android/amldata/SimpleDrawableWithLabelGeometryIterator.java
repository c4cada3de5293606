/*
 * Turns each result row into a cropped geometry with an optional text label: the geometry WKB is
 * in column 0, a label point WKB in column 1 and the label text in column 2. The color is always
 * 0. As in the plain iterator, a null blob, a geometry the crop context turns into null, or a
 * read, parse or topology error yields null instead of an exception.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * {@link DrawableGeometryIterator} returning cropped geometries with labels
 * read from the centroid and label columns.
 */
public class SimpleDrawableWithLabelGeometryIterator extends DrawableGeometryIterator {
    private final static String TAG = SimpleDrawableWithLabelGeometryIterator.class.getSimpleName();
    private static final int GEOMETRY_COLUMN_IDX = 0;
    private static final int CENTROID_COLUMN_IDX = 1;
    private static final int LABEL_COLUMN_IDX = 2;

    public SimpleDrawableWithLabelGeometryIterator(Stmt st, LayerVector.LayerVectorType type,
                                                   GeometryCropContext geometryCropContext) {
        super(st, type, geometryCropContext, false);
    }

    @Override
    public GeometryWithLabelRow next() {
        // If hasNext was not called first, this advances the statement; resetting nextChecked lets
        // the next call advance to the next row.
        if (!nextChecked)
            hasNext();
        if (!hasNext)
            throw new IllegalStateException("Tried to access next() after last element");

        nextChecked = false;
        try {
            if (stmt.column_bytes(GEOMETRY_COLUMN_IDX) == null)
                return null;

            Geometry geometry = null;
            geometry = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(GEOMETRY_COLUMN_IDX)));
            // Cropping
            geometry = geometryCropContext.getCroppedGeometry(geometry);
            if (geometry == null) {
                return null;
            }
            // Label
            GeometryLabel label = null;
            // A label is made only when a centroid column exists and is not null, its point lies
            // inside the unbuffered extent envelope, and the text is not empty; otherwise the
            // geometry is returned with a null label.
            if (stmt.column_count() > CENTROID_COLUMN_IDX && stmt.column_bytes(CENTROID_COLUMN_IDX) != null) {
                // The centroid blob must decode to a Point for this cast to succeed.
                Point labelPoint = (Point) wkbReader.read(new ByteArrayInStream(stmt.column_bytes(CENTROID_COLUMN_IDX)));
                // The envelope without buffer is used, so a geometry kept after cropping still
                // gets no label when its point falls outside that narrower extent.
                if (geometryCropContext.getExtentGeomEnvelopeNoBuffer().contains(
                        labelPoint.getCoordinate())) {
                    String labelText = stmt.column_string(LABEL_COLUMN_IDX);
                    if (labelText != null && !labelText.isEmpty()) {
                        // Carriage returns are removed, so CRLF line breaks become plain newlines:
                        // "A\r\nB" becomes "A\nB".
                        labelText = labelText.replace("\r","");
                        label = new GeometryLabel(labelText, labelPoint.getCoordinate(), 0);
                    }
                }
            }
            return new GeometryWithLabelRow(geometry, 0, label);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error accessing geometry database");
            return null;
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing geometry");
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IO error reading geometry");
            return null;
        } catch (TopologyException e) {
            Log.e(TAG, "Topology exception, ignoring geometry");
            return null;
        }
    }
}
