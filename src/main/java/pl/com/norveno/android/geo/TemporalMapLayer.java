/*
 * Describes a map layer that draws onto a canvas with the current view settings, can be shown or
 * hidden, can move its geometry to another reference system, and reports each change to a listener
 * with the affected extent and change kind.
 */
package pl.com.norveno.android.geo;

import android.graphics.Canvas;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Jednostka mapy czaso-przestrzennej tworzonej z dostarczonych elementów geometrycznych, tj. jest odcisem w danej chwili
 * zbioru dostarczonych geometrii.
 */
public interface TemporalMapLayer
{
	public static enum ChangeType
	{
		ADDED,
		UPDATED,
		REMOVED,
		SELECTION_CHANGED,
		VISIBLE_CHANGED
	}

	/**
	 * Carries the extent of the changed geometry, so a receiver can compare it with the visible
	 * area before redrawing.
	 */
	public static class OnChangeArgument
	{
		public final MapExtent geometryExtent;
		public final ChangeType changeType;

		public OnChangeArgument (MapExtent geometryExtent, ChangeType changeType)
		{
			this.geometryExtent = geometryExtent;
			this.changeType = changeType;
		}
	};

	public static interface OnChangeListener
	{
		public void onChange (TemporalMapLayer layer, OnChangeArgument args);
	}

	// --------------------------------------------------------------------------------------------

	public MapExtent getExtent ();

	public boolean isVisible ();

	public void setVisible (boolean value);
	public void setOnChangeListener (OnChangeListener listener);

	public void draw (Canvas canvas, MapViewSettings settings);
	/**
	 * Returns nothing, so the layer's own geometry is rewritten for the new reference system.
	 */
	public void transformGeometry (SRSTransformation tran);
}
