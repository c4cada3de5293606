/*
 * Builds the settings form from the persisted values, then keeps the vehicle spinner and the limit
 * fields in step. Picking a different vehicle overwrites the four limits and the two avoidance
 * boxes with that vehicle's defaults. The spinner position is used directly as a CarTypes ordinal,
 * both to show the stored type and to read the choice back, so the order of
 * R.array.path_finder_car_types must match the enum. OK passes the raw field texts to
 * PathFinderPersister.save, then notifies the running PathFinderTool, if there is one.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Path finder settings: search mode, vehicle type (which fills in its limits) and the limits
 * themselves. OK stores them and lets the current PathFinderTool rebuild its graph.
 */
public class PathFinderSettingsDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		final View view = View.inflate(context, R.layout.dialog_path_finder_settings, null);
		final RadioGroup mode = view.findViewById(R.id.path_finder_mode);
		final Spinner carType = view.findViewById(R.id.path_finder_car_type);
		final EditText loadCapacity = view.findViewById(R.id.path_finder_load_capacity);
		final EditText minHorizontalGauge = view.findViewById(R.id.path_finder_min_horizontal_gauge);
		final EditText minVerticalGauge = view.findViewById(R.id.path_finder_min_vertical_gauge);
		final EditText minRoadWidth = view.findViewById(R.id.path_finder_min_road_width);
		final CheckBox avoidBadRoads = view.findViewById(R.id.path_finder_avoid_bad_condition_roads);
		final CheckBox avoidSlope = view.findViewById(R.id.path_finder_avoid_overnormative_slope);
		final CheckBox ignoreNoEntry = view.findViewById(R.id.path_finder_ignore_no_entry);

		// Any mode other than OPTIMAL checks the shortest button.
		mode.check(PathFinderPersister.getMode(context) == PathFinderModes.OPTIMAL
				? R.id.path_finder_mode_optimal : R.id.path_finder_mode_shortest);
		carType.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
				context.getResources().getStringArray(R.array.path_finder_car_types)));
		final CarTypes storedCarType = PathFinderPersister.getCarType(context);
		// The enum ordinal doubles as the spinner position.
		carType.setSelection(storedCarType.ordinal());
		loadCapacity.setText(PathFinderPersister.getLoadCapacityText(context));
		minHorizontalGauge.setText(PathFinderPersister.getMinHorizontalGaugeText(context));
		minVerticalGauge.setText(PathFinderPersister.getMinVerticalGaugeText(context));
		minRoadWidth.setText(PathFinderPersister.getMinRoadWidthText(context));
		avoidBadRoads.setChecked(PathFinderPersister.isAvoidBadConditionRoadsEnabled(context));
		avoidSlope.setChecked(PathFinderPersister.isAvoidOvernormativeSlopeEnabled(context));
		ignoreNoEntry.setChecked(PathFinderPersister.isIgnoreNoEntryEnabled(context));

		carType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				CarTypes selected = CarTypes.values()[position];
				// The stored limits are shown until another vehicle is picked.
				if (selected == storedCarType && loadCapacity.getTag() == null) {
					// loadCapacity's tag is null only until the first selection callback, which
					// the spinner delivers for its initial selection; that first call keeps the
					// stored texts. Later, reselecting the stored vehicle falls through and loads
					// its defaults.
					loadCapacity.setTag(selected);
					return;
				}
				// Example: if the user picks another vehicle after editing the load capacity, all
				// four limits and both avoidance boxes switch to that vehicle's defaults;
				// ignoreNoEntry is left as it is.
				loadCapacity.setTag(selected);
				loadCapacity.setText(selected.loadCapacity);
				minHorizontalGauge.setText(selected.minHorizontalGauge);
				minVerticalGauge.setText(selected.minVerticalGauge);
				minRoadWidth.setText(selected.minRoadWidth);
				avoidBadRoads.setChecked(selected.avoidBadConditionRoads);
				avoidSlope.setChecked(selected.avoidOvernormativeSlope);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The negative button has no listener, so Cancel only dismisses and nothing is stored.
		return new AlertDialog.Builder(context)
				.setTitle(R.string.path_finder_settings_title)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Texts are saved as typed, not parsed; the float getters parse them later
						// and read an invalid entry as 0.
						PathFinderPersister.save(context,
								mode.getCheckedRadioButtonId() == R.id.path_finder_mode_shortest
										? PathFinderModes.SHORTEST : PathFinderModes.OPTIMAL,
								CarTypes.values()[carType.getSelectedItemPosition()],
								loadCapacity.getText().toString(), minHorizontalGauge.getText().toString(),
								minVerticalGauge.getText().toString(), minRoadWidth.getText().toString(),
								avoidBadRoads.isChecked(), avoidSlope.isChecked(), ignoreNoEntry.isChecked());
						// Saving comes first so the tool reads the new values; with no current
						// tool only the preferences change.
						PathFinderTool tool = PathFinderTool.getCurrentInstanse();
						if (tool != null) {
							tool.onDialogPositiveClick();
						}
					}
				})
				.create();
	}
}
