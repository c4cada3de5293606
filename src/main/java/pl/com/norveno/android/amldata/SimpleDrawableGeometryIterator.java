/*
 * Turns each result row into a cropped geometry with an optional color and no label. Column 0
 * holds the geometry as WKB. Column 1 is read as an int color when the query returns it. A row
 * with a null blob, a geometry the crop context turns into null, or a read, parse or topology
 * error yields null instead of an exception, so callers must skip null items.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * {@link DrawableGeometryIterator} returning cropped geometries without labels.
 */
public class SimpleDrawableGeometryIterator extends DrawableGeometryIterator {
    private static final String TAG = SimpleDrawableGeometryIterator.class.getSimpleName();

    public SimpleDrawableGeometryIterator(Stmt statement, LayerVector.LayerVectorType layerType,
                                          GeometryCropContext geometryCropContext) {
        super(statement, layerType, geometryCropContext, false);
    }

    @Override
    public GeometryWithLabelRow next() {
        // Calling next without hasNext still advances the statement once; clearing nextChecked
        // afterwards makes the following call advance again.
        if (!nextChecked)
            hasNext();
        if (!hasNext)
            throw new IllegalStateException("Tried to access next() after last element");

        nextChecked = false;
        try {
            if (stmt.column_bytes(0) == null)
                return null;

            Geometry geometry = null;
            geometry = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(0)));
            // Cropping
            geometry = geometryCropContext.getCroppedGeometry(geometry);
            if (geometry == null) {
                return null;
            }
            // Label
            GeometryLabel label = null;

            // A query with a single column gives color 0.
            int rgb = 0;
            if (stmt.column_count() > 1) {
                rgb = stmt.column_int(1);
            }
            return new GeometryWithLabelRow(geometry, rgb, label);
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
