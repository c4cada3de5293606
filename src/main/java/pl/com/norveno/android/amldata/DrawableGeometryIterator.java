/*
 * Walks the rows of a prepared spatial query and turns each row into a GeometryWithLabelRow
 * holding a parsed, cropped geometry, its style rule index and an optional label. hasNext steps
 * the statement once and caches the answer in nextChecked, and next consumes it. When stepping
 * reports no more rows, the statement is closed through cleanup. Rows are read as rule index,
 * geometry WKB, centroid WKB, label and rotation. Failures are logged and recorded in hasError
 * rather than thrown, and next returns null for rows that cannot be drawn, so callers must skip
 * nulls.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class DrawableGeometryIterator implements Iterator<GeometryWithLabelRow> {

	private static final String TAG = DrawableGeometryIterator.class.getSimpleName();

	private static final int RULE_IDX_COLUMN_IDX = 0;

	private static final int GEOMETRY_COLUMN_IDX = 1;

	private static final int CENTROID_COLUMN_IDX = 2;

	private static final int LABEL_COLUMN_IDX = 3;
	
	public static final int INVALID_COLUMN_INDEX = -1;
	
	private static final int ROTATION_COLUMN_IDX = 4;

	private boolean checkCentroid = true;

	protected boolean nextChecked = false;

	protected boolean hasNext = false;

	protected WKBReader wkbReader;

	protected LayerVector.LayerVectorType layerVectorType;

	protected GeometryCropContext geometryCropContext;

	protected boolean hasError = false;
	
	private boolean uniqueLabelsOnly;
	private Set<String> uniqueLabelSet = new HashSet<String>();

	protected Stmt stmt;

	public DrawableGeometryIterator(Stmt stmt, LayerVector.LayerVectorType layerVectorType, GeometryCropContext geometryCropContext, boolean uniqueLabelsOnly) {
		
		GeometryFactory geometryFactory = new GeometryFactory(new PackedCoordinateSequenceFactory());
		this.wkbReader = new WKBReader(geometryFactory);
		
		this.stmt = stmt;
		this.layerVectorType = layerVectorType;
		// The centroid containment check applies to every type except lines and an unknown type,
		// so for lines a label is kept wherever its centroid falls.
		this.checkCentroid = (layerVectorType == null || layerVectorType.equals(LayerVector.LayerVectorType.LINE)) ? false : true;
		this.geometryCropContext = geometryCropContext;
		this.uniqueLabelsOnly = uniqueLabelsOnly;
	}

	@Override
	public boolean hasNext() {
		// Stepping only when nextChecked is false makes repeated hasNext calls harmless; without
		// this guard each call would skip a row.
		if (!nextChecked) {
			try {
				hasNext = stmt.step();
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Error checking for next record");
				hasNext = false;
				hasError = true;
			}
			nextChecked = true;
			if (!hasNext) {
				cleanup();
			}
		}
		return hasNext;
	}

	/**
	 * Setting stmt to null after closing makes later calls, including the one from finalize, do
	 * nothing.
	 */
	synchronized public void cleanup() {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Error closing statement!");
				hasError = true;
			}
			stmt = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}

	public boolean hasError() {
		return hasError;
	}

	@Override
	public GeometryWithLabelRow next() {
		if (!nextChecked) {
			hasNext();
		}
		if (!hasNext) {
			throw new IllegalStateException("Tried to access next() after last element");
		}
		// Cleared before reading, so the following hasNext steps to a new row even when this row
		// returns null or fails.
		nextChecked = false;
		try {
			if (this.stmt.column_bytes(GEOMETRY_COLUMN_IDX) == null)
				return null;
			Geometry geom = wkbReader.read(new ByteArrayInStream(this.stmt.column_bytes(GEOMETRY_COLUMN_IDX)));
			// The crop context decides visibility, and its null result is passed on as a null row.
			geom = this.geometryCropContext.getCroppedGeometry(geom);
			if (geom == null) {
				// geom jest poza zakresem
				return null;
			}
			int rule_idx = this.stmt.column_int(RULE_IDX_COLUMN_IDX);
			GeometryLabel geomLabel = null;
			// Queries with fewer than three columns carry no centroid, so no label is built for
			// them.
			if (this.stmt.column_count() > CENTROID_COLUMN_IDX) {
				if (this.stmt.column_bytes(CENTROID_COLUMN_IDX) != null) {
					Point p = (Point) wkbReader.read(new ByteArrayInStream(this.stmt.column_bytes(CENTROID_COLUMN_IDX)));
					if (!this.checkCentroid || this.geometryCropContext.getExtentGeomEnvelopeNoBuffer().contains(p.getCoordinate())) {
						String label = this.stmt.column_string(LABEL_COLUMN_IDX);
						if (label != null && !label.isEmpty()) {
							label = label.replace("\r", "");
							if (!uniqueLabelsOnly) {
								geomLabel = new GeometryLabel(label, p.getCoordinate(), this.stmt.column_int(ROTATION_COLUMN_IDX));
							} else {
								// With uniqueLabelsOnly, only the first row with a given label
								// text gets a GeometryLabel; later rows still return their
								// geometry, with a null label. For example, labels A, B, A give
								// labels on rows one and two only.
								if (!uniqueLabelSet.contains(label)) {
									uniqueLabelSet.add(label);
									geomLabel = new GeometryLabel(label, p.getCoordinate(), this.stmt.column_int(ROTATION_COLUMN_IDX));
								}
							}
						}
					}
				}
			}
			return new GeometryWithLabelRow(geom, rule_idx, geomLabel);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error accessing geometry database");
			hasError = true;
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing geometry");
			hasError = true;
		} catch (IOException e) {
			Log.e(TAG, "IO error reading geometry");
			hasError = true;
		} catch (TopologyException e) {
			// ignore, something wrong with this feature so skip
			Log.e(TAG, "Topology exception, ignoring geometry");
		}
		return null;
	}

	@Override
	public void remove() {
	}

	/**
	 * Feeds a byte array to WKBReader. Each read fills the whole target buffer from the current
	 * position and advances by its length, and System.arraycopy throws if fewer bytes remain.
	 */
	protected static class ByteArrayInStream implements InStream {
		byte[] buffer;
		int position;

		public ByteArrayInStream(byte[] buffer) {
			super();
			this.buffer = buffer;
		}

		@Override
		public void read(byte[] buf) throws IOException {
			int len = buf.length;
			System.arraycopy(buffer, position, buf, 0, len);
			position += len;
		}
	}

}
