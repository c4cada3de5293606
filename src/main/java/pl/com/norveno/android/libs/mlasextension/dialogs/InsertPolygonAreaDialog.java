/*
 * Asks the user for a target polygon area and requests, by local broadcast, the insertion of a
 * polygon of the shape given in the arguments. The value is typed in the unit set in the app
 * properties, checked against a range in square meters, and sent converted to square meters. The
 * neutral button sends the same request without an area. Invalid input only shows a toast giving
 * the allowed range.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class InsertPolygonAreaDialog extends AppCompatDialogFragment {
	public final static String TAG = "InsertPolygonAreaDialog";
	public final static String POLYGON_TYPE_KEY = "polygonTypeKey";

	/**
	 * Both limits are in square meters, and input is converted to square meters before it is
	 * compared.
	 */
	private static final float MIN_POLYGON_AREA = 1.0f;
	private static final int MAX_POLYGON_AREA = 300000000;

	public interface PolygonAreaFeedback {
		public abstract void onNewPolygonArea(GeometryShape geometryShape, Double area);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments must hold a GeometryShape under POLYGON_TYPE_KEY. It is forwarded
		// unchanged in both broadcasts.
		final GeometryShape geometryShape = (GeometryShape)getArguments().getSerializable(POLYGON_TYPE_KEY);
		// The stored property must match an AreaUnits constant name exactly, or valueOf throws
		// IllegalArgumentException.
		final AreaUnits units = AreaUnits.valueOf(AppProperties.getInstance().getMeasurementAreaUnit());
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.insert_geometry_area, null);
		TextView unitText = view.findViewById(R.id.insert_geometry_area_unit);
		unitText.setText(getActivity().getString(units.unitResId));
		final EditText edit = view.findViewById(R.id.insert_geometry_area_text);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(view);
		dialogBuilder.setTitle(R.string.object_identification_polygon_area);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String areaText = edit.getText().toString();
				// On invalid input a toast is shown and nothing is broadcast. The dialog still
				// closes, as AlertDialog buttons dismiss on click.
				if (!isValueCorrect(areaText, units)) {
					Toast.makeText(getActivity(), prepareIncorrectAreaMessage(units), Toast.LENGTH_LONG).show();
					return;
				}
				double area = Double.valueOf(areaText);
				if (area > 0) {
					Intent intent = new Intent("mapView:insertPolygonWithArea");
					intent.putExtra(InsertPolygonAreaDialog.POLYGON_TYPE_KEY, geometryShape);
					// The amount is converted from the user's unit to square meters. For example,
					// with SQ_METER selected, "2500" is sent as 2500.0.
					intent.putExtra("predefinedPolygonArea", 
							UnitsConverter.convertArea(area, units, AreaUnits.SQ_METER));
					MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
				} else {
					Toast.makeText(getActivity(), prepareIncorrectAreaMessage(units), Toast.LENGTH_LONG).show();
				}
			}
		});
		dialogBuilder.setNeutralButton(R.string.layermeasurementtool_geometry_without_area, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Without the "predefinedPolygonArea" extra, the receiver gets only the shape.
				Intent intent = new Intent("mapView:insertPolygonWithArea");
				intent.putExtra(InsertPolygonAreaDialog.POLYGON_TYPE_KEY, geometryShape);
				MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
			}
		});
		return dialogBuilder.create();
	}
	
	/**
	 * The maximum is shown converted into the user's unit. The minimum comes back from
	 * prepareAdjustedAreaValue as a value paired with its own unit, which may differ from the
	 * user's. The format arguments are, in order: the maximum, its unit, the minimum, its unit.
	 */
	private String prepareIncorrectAreaMessage(AreaUnits units) {
		final double maxArea = UnitsConverter.convertArea(MAX_POLYGON_AREA, 
				AreaUnits.SQ_METER, units);
		Pair<Double, AreaUnits> minArea = UnitsConverter.prepareAdjustedAreaValue(MIN_POLYGON_AREA, 
				AreaUnits.SQ_METER, units);
		return String.format(getString(R.string.gps_measurment_insert_geometry_area_wrong_area), 
				maxArea, getString(units.unitResId), 
				minArea.first, getString(minArea.second.unitResId));
	}
	
	/**
	 * Returns false for a null or empty string. Text that does not parse leaves the area at 0.0
	 * before conversion. The range check is inclusive, so in square meters "1" and "300000000"
	 * pass while "0.5" fails.
	 */
	public boolean isValueCorrect(String areaText, AreaUnits units) {
		if (StringUtils.isNullOrEmpty(areaText)) {
			return false;
		}
		double area = 0.0;
		try{
			area = Double.valueOf(areaText);
		}catch(NumberFormatException e) {
			// bad input from user
		}
		area = UnitsConverter.convertArea(area, units, 
				AreaUnits.SQ_METER);
		return (area <= MAX_POLYGON_AREA && area >= MIN_POLYGON_AREA);
	}
}
