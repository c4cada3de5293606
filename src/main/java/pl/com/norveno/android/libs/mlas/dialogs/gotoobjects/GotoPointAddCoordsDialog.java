/*
 * Shows a dialog where the user types a point in one of three tabbed forms: WGS84 north/east text
 * (decimal or with a degree sign), WGS84 split into degree, minute and second fields, or x/y in
 * the project's EPSG system. On OK, only the visible tab's values are read. They are validated,
 * turned into a JTS point with its SRID, checked against the reference system, and handed to the
 * shared GotoObjectMapComponent through addRealCoords. The dialog closes only when that call
 * returns true. Input errors open a separate error dialog, which is kept in lastDialog so it can
 * be closed with the fragment's view.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoPointAddCoordsDialog extends AppCompatDialogFragment {
	
	/**
	 * Gates the Log.e calls in both parsers, so parse failures are not logged while it is false.
	 */
	private static final boolean DEBUG = false;
	
	public static final String TAG = "GotoPointAddCoordsDialog";

	private TabHost tabHost = null;
	private Wgs84TabView wgs84View = null;
	private Wgs84DegTabView wgs84DegView = null;
	private CurrentEpsgTabView currentEpsgView = null;
	private GotoObjectMapComponent gotoComponent;

	/**
	 * Handles the buttons as built by the AlertDialog builder; the negative button just dismisses
	 * the fragment.
	 */
	private final DialogInterface.OnClickListener buttonOnClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(DialogInterface.BUTTON_POSITIVE == which){
				addNewCoords();
			} else if(DialogInterface.BUTTON_NEGATIVE == which){
				dismiss();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.goto_point_add_coords_dialog, null);


		// Fetched on every dialog creation and used by all three tab helpers when a point is
		// accepted.
		gotoComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);

		tabHost = view.findViewById(android.R.id.tabhost);
		// TabHost.setup() must run before addTab when the TabHost is taken from an inflated layout
		// with findViewById.
		tabHost.setup();

		// The order the tabs are added fixes their indexes (WGS_84 = 0, WGS_84_DEG = 1,
		// CURRENT_EPSG = 2), and addNewCoords dispatches on those indexes, so reordering these
		// calls changes which form is read.
		addNewTabSpec(TabTag.WGS_84, getString(R.string.goto_point_add_coords_wgs84_tab), R.id.goto_point_add_coords_wgs84_tab);
		addNewTabSpec(TabTag.WGS_84_DEG, getString(R.string.goto_point_add_coords_wgs84_deg_tab), R.id.goto_point_add_coords_wgs84_deg_tab);
		addNewTabSpec(TabTag.CURRENT_EPSG, prepareCurrentEpsgString(), R.id.goto_point_add_coords_project_epsg_tab);

		tabHost.setCurrentTab(0);

		wgs84View = new Wgs84TabView(view.findViewById(R.id.goto_point_add_coords_wgs84_tab));

		wgs84DegView = new Wgs84DegTabView(view.findViewById(R.id.goto_point_add_coords_wgs84_deg_tab));

		// The same "prefix + EPSG number" text is used both as the third tab's title and as the
		// label inside that tab.
		currentEpsgView = new CurrentEpsgTabView(view.findViewById(R.id.goto_point_add_coords_project_epsg_tab));
		((TextView)view.findViewById(R.id.goto_point_add_coords_project_epsg_label)).setText(prepareCurrentEpsgString());

		builder.setPositiveButton(R.string.ok, buttonOnClickListener);
		builder.setNegativeButton(R.string.cancel, buttonOnClickListener);

		builder.setTitle(R.string.goto_point_add_coords_title);

		builder.setView(view);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Override the default handler so the dialog is dismissed only after the coords were added
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						addNewCoords();
					}
				});
			}
		});
		// Tapping outside the dialog cancels it without adding a point.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * Reads the project EPSG from AppProperties on each call, so the text reflects the value at
	 * dialog creation.
	 */
	private String prepareCurrentEpsgString() {
		return getString(R.string.current_epsg_prefix) + String.valueOf(AppProperties.getInstance().getProjectEpsg());
	}
	
	/**
	 * Holds only the error dialog opened by showValidationError, so a second error replaces the
	 * first and onDestroyView can close it.
	 */
	private Dialog lastDialog = null;
	
	@Override
	public void onDestroyView() {
		if (lastDialog != null){
			lastDialog.dismiss();
			lastDialog = null;
		}
		super.onDestroyView();
	}

	/**
	 * Tabs draw their content from views already in the inflated layout, found by id; the tag only
	 * identifies the tab.
	 */
	private TabHost.TabSpec addNewTabSpec(String tag, String tabName, int tabViewId)
	{
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(tabName);
		tabSpec.setContent(tabViewId);
		tabHost.addTab(tabSpec);
		return tabSpec;
	}
	
	/**
	 * Dispatches on the current tab index and dismisses only when the tab's own addNewCoords
	 * reports success; any other index does nothing.
	 */
	private void addNewCoords() {
		if (tabHost.getCurrentTab() == 0) {
			if (wgs84View.addNewCoords()){
				dismiss();
			}
		} else if (tabHost.getCurrentTab() == 1) {
			if (wgs84DegView.addNewCoords()){
				dismiss();
			}
		} else if (tabHost.getCurrentTab() == 2){
			if (currentEpsgView.addNewCoords()){
				dismiss();
			}
		}
	}
	
	/**
	 * Reads the two free-text WGS84 fields. Each field may hold a plain decimal ("52,25" or
	 * "52.25") or a degree text such as 52°15'.
	 */
	private class Wgs84TabView {

		public final EditText nCoord;
		public final EditText eCoord;

		public Wgs84TabView(View view) {
			nCoord = (EditText) view.findViewById(R.id.goto_point_add_coords_wgs84_n);
			eCoord = (EditText) view.findViewById(R.id.goto_point_add_coords_wgs84_e);
		}

		public boolean addNewCoords() {
			String nCoord = this.nCoord.getText().toString().trim();			
			String eCoord = this.eCoord.getText().toString().trim();
			
			StringBuilder errorMsg = new StringBuilder(); 
			
			// Both fields are validated into one StringBuilder so that every problem is shown in a
			// single error dialog; callers check its length rather than the return values.
			validateCoordValue(nCoord, getString(R.string.goto_point_add_coords_wgs84_n), errorMsg);
			validateCoordValue(eCoord, getString(R.string.goto_point_add_coords_wgs84_e), errorMsg);
			
			if (errorMsg.length()>0){
				showValidationError(errorMsg.toString());
			} else {
				// East becomes the point's X and north its Y. Parsing here cannot return null
				// because validation of the same strings has just passed.
				Point newPointPos = JtsGeometryHelper.createPoint(getCoordDecimalValue(eCoord).doubleValue(), getCoordDecimalValue(nCoord).doubleValue());				
				newPointPos.setSRID(SpatialReferenceSystem.WGS84.srid);
				
				// The SRID is set first so the fit check and addRealCoords both see WGS84.
				final boolean canAdd = ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(newPointPos, SpatialReferenceSystem.WGS84.srid);
				if (canAdd) {
					// The component's result decides whether the dialog is dismissed by the outer
					// addNewCoords.
					return gotoComponent.addRealCoords(SpatialReferenceSystem.WGS84.srid, newPointPos.getX(), newPointPos.getY());
				} else {
					showIncopabilityPoint(getString(R.string.goto_point_add_coords_wgs84));
				}
			}
			return false;
		}

		private Double getCoordDecimalValue(String coord) {
			if (isCoordInDegrees(coord)){
				return degreesToDecimal(coord);
			} else {
				return parseDoubleValue(coord);
			}
		}

		/**
		 * Any degree sign anywhere in the text switches parsing from Double.valueOf to the
		 * digit-group reading in degreesToDecimal.
		 */
		private boolean isCoordInDegrees(String coord) {
			return coord.indexOf('\u00B0') >= 0;
		}
		
		/**
		 * Empty text gives the "empty" message and unparsable text gives the "invalid" message,
		 * each formatted with the field's label.
		 */
		private boolean validateCoordValue(String coord, String coordLabel, StringBuilder err) {
			if (coord.length() == 0){
				err.append(String.format(getString(R.string.goto_point_add_coords_error_empty_value_format), coordLabel));
				return false;
			} else if (isCoordInDegrees(coord)){
				Double value = degreesToDecimal(coord);
				if (value == null){
					err.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordLabel));
					return false;
				}
			} else {
				Double value = parseDoubleValue(coord);
				if (value == null){
					err.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordLabel));
					return false;
				}
			}
			return true;
		}

		/**
		 * Splits the text into runs of ASCII digits; every other character, including '-', '.',
		 * ',', spaces and the degree sign, ends a run. For example, "52°13'45\"" gives ["52",
		 * "13", "45"], and "12.5°" gives ["12", "5"].
		 */
		public String[] splitToNumberParts(String value) {
			ArrayList<String> parts = new ArrayList<String>();
			int length = value.length();
			char[] chars = value.toCharArray();
			String number = "";
			for (int i = 0; i<length; i++){
				if ((chars[i]>='0' && chars[i]<='9')){
					number += chars[i];
				} else {
					if (number.length()>0){
						parts.add(number);
					}

					number = "";
				}
			}
			
			if (number.length()>0){
				parts.add(number);
			}

			return parts.toArray(new String[parts.size()]);
		}

		/**
		 * Reads the first three digit groups as degrees, minutes and seconds and ignores any
		 * further groups. For example, 52°30'36" gives 52 + 30/60 + 36/3600 = 52.51. It returns
		 * null when there are no digits, or when a group is too long for Integer.valueOf and
		 * throws NumberFormatException.
		 */
		private Double degreesToDecimal(String coord) {
			Double result = null;
			
			try {
				String[] dmsParts = splitToNumberParts(coord);
				if (dmsParts.length == 0){
					return null;
				}

				double afterDecimalSeparator = 0;
				if (dmsParts.length>2){
					afterDecimalSeparator += Integer.valueOf(dmsParts[2]) / 3600.0; 
				}
				if (dmsParts.length>1){
					afterDecimalSeparator += Integer.valueOf(dmsParts[1]) / 60.0;
				}

				// The sum is always non-negative here, because the digit groups never carry a
				// sign.
				result = afterDecimalSeparator + Integer.valueOf(dmsParts[0]);

				// The sign comes only from a leading '-'. This needs non-empty text, which
				// validation guarantees before this is reached.
				if (coord.charAt(0)=='-'){
					result = -result;
				}
				
			} catch (NumberFormatException e) {
				if (DEBUG) {
					Log.e(TAG, "Wrong degrees coord value: " + coord + " exception: " + e.getMessage());
				}
				result = null;
			}
			
			return result;
		}
	}
	
	/**
	 * Reads WGS84 as separate fields per axis. Degrees are required, while minutes and seconds may
	 * be empty, and each part may be a decimal with a comma or a dot.
	 */
	private class Wgs84DegTabView {
		
		private final EditText nDegCoord;
		private final EditText nDegMinCoord;
		private final EditText nDegSecCoord;
		
		private final EditText eDegCoord;
		private final EditText eDegMinCoord;
		private final EditText eDegSecCoord;

		public Wgs84DegTabView(View root){
			nDegCoord = (EditText) root.findViewById(R.id.goto_point_add_coords_wgs84_n_deg);
			nDegMinCoord = root.findViewById(R.id.goto_point_add_coords_wgs84_n_min);
			nDegSecCoord = root.findViewById(R.id.goto_point_add_coords_wgs84_n_sec);
			
			eDegCoord = (EditText) root.findViewById(R.id.goto_point_add_coords_wgs84_e_deg);
			eDegMinCoord = root.findViewById(R.id.goto_point_add_coords_wgs84_e_min);
			eDegSecCoord = root.findViewById(R.id.goto_point_add_coords_wgs84_e_sec);
		}

		public boolean addNewCoords() {
			StringBuilder errorMsg = new StringBuilder(); 

			final String nDegCoord = this.nDegCoord.getText().toString().trim();
			final String nMinCoord = this.nDegMinCoord.getText().toString().trim();
			final String nSecCoord = this.nDegSecCoord.getText().toString().trim();

			final String eDegCoord = this.eDegCoord.getText().toString().trim();
			final String eMinCoord = this.eDegMinCoord.getText().toString().trim();
			final String eSecCoord = this.eDegSecCoord.getText().toString().trim();
			
			// Both axes are validated first, because degreePartsToDecimalCoord unboxes
			// parseDoubleValue results and would fail on a null.
			validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_n), nDegCoord, nMinCoord, nSecCoord, errorMsg);
			validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_e), eDegCoord, eMinCoord, eSecCoord, errorMsg);
			
			if (errorMsg.length()>0){
				showValidationError(errorMsg.toString());
			} else {
				// East is X and north is Y, as in the decimal tab.
				Point newPointPos = JtsGeometryHelper.createPoint(
						degreePartsToDecimalCoord(eDegCoord, eMinCoord, eSecCoord), 
						degreePartsToDecimalCoord(nDegCoord, nMinCoord, nSecCoord));
				newPointPos.setSRID(SpatialReferenceSystem.WGS84.srid);
				
				final boolean canAdd = ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(newPointPos, SpatialReferenceSystem.WGS84.srid);
				if (canAdd) {
					return gotoComponent.addRealCoords(SpatialReferenceSystem.WGS84.srid, newPointPos.getX(), newPointPos.getY());
				} else {
					showIncopabilityPoint(getString(R.string.goto_point_add_coords_wgs84));
				}
			}
			return false;
		}
		
		/**
		 * Minutes and seconds take the sign of the degrees, so they push the value away from zero.
		 * For example, "-52", "30", "36" gives -52 - 0.5 - 0.01 = -52.51, and "-0", "30", "" gives
		 * -0.5.
		 */
		private double degreePartsToDecimalCoord(String deg, String min, String sec){
			double decimalCoord = parseDoubleValue(deg);
			
			// "-0" degrees parses to a value that is not below zero, so the sign is also taken from the text
			double multiplier = (decimalCoord >= 0 && !deg.startsWith("-"))? 1: -1;
			
			if (min.length()>0){
				decimalCoord += multiplier * parseDoubleValue(min) / 60;
			}
			
			if (sec.length()>0){
				decimalCoord += multiplier * parseDoubleValue(sec) / 3600;
			}
			
			return decimalCoord;
		}
		
		/**
		 * Returns after the first problem on an axis, so each axis adds at most one message.
		 */
		private boolean validateCoordValue(String coordLabel, String deg, String min, String sec, StringBuilder errorMsg) {
			if (deg.length()==0){
				errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_empty_value_format), coordLabel));
				return false;
			} else if ((parseDoubleValue(deg)==null) 
					|| (min.length()>0 && parseDoubleValue(min)==null)
					|| (sec.length()>0 && parseDoubleValue(sec)==null)){
				errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordLabel));
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Reads x/y in the project's EPSG system. The field named yCoord is bound to the view whose id
	 * ends in _x, and xCoord to the one ending in _y.
	 */
	private class CurrentEpsgTabView {
		
		private final EditText yCoord;
		private final EditText xCoord;

		public CurrentEpsgTabView(View root){
			yCoord = root.findViewById(R.id.goto_point_add_coords_current_epsg_x);
			xCoord = root.findViewById(R.id.goto_point_add_coords_current_epsg_y);
		}

		public boolean addNewCoords() {
			final String x = xCoord.getText().toString().trim();			
			final String y = yCoord.getText().toString().trim();
			
			StringBuilder errorMsg = new StringBuilder();

			validateCoordValue(x, getString(R.string.goto_point_add_coords_u1992_x), errorMsg);
			validateCoordValue(y, getString(R.string.goto_point_add_coords_u1992_y), errorMsg);
			
			if (errorMsg.length()>0){
				showValidationError(errorMsg.toString());
			} else {
				// Read at the moment of adding, so the point carries the project EPSG current at
				// that time.
				final int projectEPSG = AppProperties.getInstance().getProjectEpsg();
				
				// createPoint takes (y, x) here. Combined with the cross-bound fields, the text
				// from the view whose id ends in _x becomes the point's X, and the text from the
				// view ending in _y becomes its Y.
				Point newPointPos = JtsGeometryHelper.createPoint(parseDoubleValue(y).doubleValue(), parseDoubleValue(x).doubleValue());
				newPointPos.setSRID(projectEPSG);

				// The fit is checked against the project's own reference system, and a failure
				// names the EPSG number in the warning.
				final boolean canAdd = ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(newPointPos);
				if (canAdd) {
					return gotoComponent.addRealCoords(projectEPSG, newPointPos.getX(), newPointPos.getY());
				} else {
					showIncopabilityPoint(String.valueOf(projectEPSG));
				}
			}

			return false;
		}
		
		private boolean validateCoordValue(String coord, String coordLabel, StringBuilder err) {
			if (coord.length() == 0){
				err.append(String.format(getString(R.string.goto_point_add_coords_error_empty_value_format), coordLabel));
				return false;
			} else {
				Double value = parseDoubleValue(coord);
				if (value == null){
					err.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordLabel));
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Shared by all three tabs. Null or empty input gives null, and a comma is treated as the
	 * decimal separator, so "52,5" gives 52.5.
	 */
	private Double parseDoubleValue(String str)
	{
		if (StringUtils.isNullOrEmpty(str))
			return null;

		str = str.trim();
		str = str.replace(',', '.');
		Double result;
		try {
			// Double.valueOf also accepts forms such as "1e3" (giving 1000.0), and anything it
			// rejects becomes null.
			result = Double.valueOf(str);
		} catch (NumberFormatException e) {
			if (DEBUG) {
				Log.e(TAG, "Wrong decimal coord value: " + str);
			}
			result = null;
		}

		return result;
	}
	
	/**
	 * Any previous error dialog is dismissed first, so at most one stays open and lastDialog
	 * always points to the current one.
	 */
	private void showValidationError(String message) {
		if (lastDialog != null){
			lastDialog.dismiss();
			lastDialog = null;
		}

		lastDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_error)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(message)
				.setNeutralButton(R.string.close, null)
				.create();
		lastDialog.setCanceledOnTouchOutside(true);
		lastDialog.show();
	}
	
	/**
	 * Warns that the point does not fit the named system. Locale.ENGLISH fixes the formatting of
	 * the message, and this dialog is not tracked in lastDialog.
	 */
	private void showIncopabilityPoint(String epsg){
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_warning)
				.setIcon(R.drawable.ic_action_warning)
				.setNeutralButton(R.string.ok, null)
				.setMessage(String.format(Locale.ENGLISH, getString(R.string.goto_point_add_coods_wrong_point), epsg))
				.show();
	}

	/**
	 * Tab tags passed to newTabSpec; tab selection itself is resolved by index, not by these
	 * strings.
	 */
	private static class TabTag {
		public static final String WGS_84 = "WGS_84";
		public static final String WGS_84_DEG = "WGS_84_DEG";
		public static final String CURRENT_EPSG = "CURRENT_EPSG";
	}
}
