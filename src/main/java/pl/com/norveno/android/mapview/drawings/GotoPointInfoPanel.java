/*
 * Builds one map info panel for the way to a target point: azimuth in degrees, distance, a short
 * closed title, and, near the end of a multi-line geometry, the distance left to its end. Callers
 * pass each new DistanceBearing to showInfo, which refreshes the shared panel model and adds it to
 * the map's info panel manager the first time, or updates it afterwards. clearInfo and recycle
 * remove the panel and drop the model, so the next showInfo adds a fresh one.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;

import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.infopanels.models.GoToInfoModel;

public class GotoPointInfoPanel implements Recyclable{
    private boolean isRecycled = false;
	private MapViewBase mapView;
	private final String gotoPointAzimuthInfoFormat;
	private final String gotoPointDistanceInfoFormat;
	private final String gotoDistanceToEndInfoFormat;
	/**
	 * Last formatted remaining-distance text; an empty string whenever the remaining distance is
	 * not shown.
	 */
	private String distanceToEnd;
	private final String gotoPointOpenedTitleFormat;
	private final String gotoPointClosedTitle;
	private final float infoPanelMinWidthPix;
	private GoToInfoModel gotoPointPanel;

	public GotoPointInfoPanel(Context context, MapViewBase mapView) {
		this.mapView = mapView;
		this.gotoPointAzimuthInfoFormat = context.getString(R.string.goto_point_tool_azimuth_info_format);
		this.gotoPointDistanceInfoFormat = context.getString(R.string.goto_point_tool_distance_info_format);
		this.gotoDistanceToEndInfoFormat = context.getString(R.string.goto_point_tool_distance_to_end_info_format);
		this.gotoPointClosedTitle = context.getString(R.string.goto_point_tool_title_closed_info_format);
		this.gotoPointOpenedTitleFormat = context.getString(R.string.goto_point_tool_title_opened_info_format);
		// The whole-pixel size is widened to float.
		this.infoPanelMinWidthPix = context.getResources().getDimensionPixelSize(R.dimen.goto_object_info_panels_min_width);
	}

    @Override
    public boolean isRecycled() {
        return this.isRecycled;
    }

    @Override
    public void recycle() {
        clearPanel();
        this.isRecycled = true;
    }
    private void clearPanel() {
        // Nulling the model after removal makes the next showInfo take the add path instead of the
        // update path.
        if (gotoPointPanel != null) {
            mapView.getInfoPanelManager().removePanel(gotoPointPanel);
            gotoPointPanel = null;
        }
    }

	/**
	 * The model must be prepared before addInfoPanel, because preparing is what creates it when it
	 * is null.
	 */
	public void showInfo(DistanceBearing db, Double distanceToEnd, String geometry) {
		if (gotoPointPanel == null) {
			prepareGotoPointInfoOpenedText(db, distanceToEnd, geometry);
			mapView.getInfoPanelManager().addInfoPanel(gotoPointPanel);
		} else {
			prepareGotoPointInfoOpenedText(db, distanceToEnd, geometry);
			mapView.getInfoPanelManager().updateInfoPanel(gotoPointPanel);
		}
	}

	public void clearInfo() {
		clearPanel();
	}

	private void prepareGotoPointInfoOpenedText(DistanceBearing db, Double distanceToEnd, String geometry) {
		// The bearing arrives in radians; for example 1.5708 becomes about 90 degrees for the
		// azimuth line.
		double azimuth = Math.toDegrees(db.bearing);
		double distance = db.distance;
		String lengthWithUnit = MeasureHelper.getLengthWithUnit(mapView.getContext(), distance, LengthUnits.METER);
		// Remaining distance shows only with a non-null value, a MultiLineString geometry and a
		// distance to the point of at most 10 m (NaN also passes, since the test is negated); 8 m
		// with 350 m to the end shows it, 12 m does not.
		if (distanceToEnd != null && !(distance > 10)  && "MultiLineString".equals(geometry) ) {
			String lengthWithUnitToEnd = MeasureHelper.getLengthWithUnit(mapView.getContext(), distanceToEnd,
					LengthUnits.METER);
			this.distanceToEnd = String.format(gotoDistanceToEndInfoFormat, lengthWithUnitToEnd);
		}else{
			this.distanceToEnd="";
		}
		// Creates the model on first use; later calls change the same instance, so the manager's
		// reference stays valid.
		if (gotoPointPanel == null) {
			gotoPointPanel = new GoToInfoModel(gotoPointOpenedTitleFormat, String.format(gotoPointClosedTitle, getDistanceInfo(distance)), String.format(gotoPointAzimuthInfoFormat, azimuth),
					String.format(gotoPointDistanceInfoFormat, lengthWithUnit), this.distanceToEnd);
		} else {
			gotoPointPanel.setTitleOpened(gotoPointOpenedTitleFormat);
			gotoPointPanel.setTitleClosed(String.format(gotoPointClosedTitle, getDistanceInfo(distance)));
			gotoPointPanel.setAzimuth(String.format(gotoPointAzimuthInfoFormat, azimuth));
			gotoPointPanel.setDistance(String.format(gotoPointDistanceInfoFormat, lengthWithUnit));
			gotoPointPanel.setDistanceToEnd(this.distanceToEnd);
		}

	}

	private String getDistanceInfo(double distanceInSmallerUnits) {
		String lengthWithUnit = MeasureHelper.getLengthWithUnit(mapView.getContext(), distanceInSmallerUnits, LengthUnits.METER);
		// Below 1000 m the plain metre string is used; from 1000 m on, for example 1500, the
		// length is converted to kilometres.
		if (distanceInSmallerUnits < 1000) {
			return lengthWithUnit;
		} else {
			return UnitsConverter.prepareAdjustedLengthString(mapView.getContext(), distanceInSmallerUnits, LengthUnits.METER, LengthUnits.KILOMETER);
		}
	}
}
