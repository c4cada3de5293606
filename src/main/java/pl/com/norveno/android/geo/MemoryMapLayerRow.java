/*
 * Pairs one non-null geometry with an optional tag and a selection flag. Geometry and tag are
 * final, so replacing a row's geometry means building a new row; the package-private constructors
 * carry the tag and flag across.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

public class MemoryMapLayerRow<G extends Geometry, T> {
	public final G geometry;
	public final T tag;

	/**
	 * Package-private so MemoryMapLayer reads it directly while drawing.
	 */
	boolean selected;

	public MemoryMapLayerRow(G geometry) {
		this(geometry, (T) null, false);
	}

	public MemoryMapLayerRow(G geometry, T tag) {
		this(geometry, tag, false);
	}

	/**
	 * Keeps the tag and flag of row, swapping only the geometry.
	 */
	MemoryMapLayerRow(MemoryMapLayerRow<G, T> row, G newGeometry) {
		this(newGeometry, row.tag, row.selected);
	}

	MemoryMapLayerRow(G geometry, T tag, boolean selected) {
		if (geometry == null)
			throw new IllegalArgumentException("Geometry cannot be a null value.");

		this.geometry = geometry;
		this.selected = selected;
		this.tag = tag;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
