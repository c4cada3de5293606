/*
 * Runs the SILP import tab, which holds a checkbox list of import options, a year-range field and
 * an update checkbox, and the host activity reads their state through getSelectedOptions,
 * getDataRange and isUpdateChecked. The inner adapter owns the selected set: a click on a box
 * changes it, applies dependency rules and enables the year field while a chosen option needs
 * dates. Checking update mode clears the selection and starts a background task that counts rows
 * per data group in the local database for the configured forest address prefix. When that task
 * ends, the UI thread reselects the groups that have data. The year range can only be changed
 * through the picker dialog, which reports back via onYearsPicked.
 */
package pl.com.norveno.android.amldata.silp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.SilpYearsPickerDialog;
import pl.com.norveno.android.libs.mlas.fragments.DataScopeItem;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpDataTab extends Fragment implements
		SilpYearsPickerDialog.YearsPicked, CompoundButton.OnCheckedChangeListener {

	private CheckBox isUpdate;
	private EditText yearsEdit;
	private ListView optionsList;
	private OptionsAdapter optionsAdapter;
	/**
	 * Year bounds shown in yearsEdit and copied into SilpImportConfig by getDataRange; set in
	 * onCreateView and replaced by onYearsPicked.
	 */
	private int yearFrom;
	private int yearTo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Defaults to the current year and the next, so for a current year Y the field reads "Y -
		// Y+1" until the user picks another range.
		Calendar c = Calendar.getInstance();
		yearFrom = c.get(Calendar.YEAR);
		yearTo = c.get(Calendar.YEAR) + 1;

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.silp_data_tab, null);
		isUpdate = root.findViewById(R.id.silp_data_tab_update);
		isUpdate.setOnCheckedChangeListener(this);
		// Stays disabled until the host calls setEnabledIsUpdate(true).
		isUpdate.setEnabled(false);

		optionsList = root.findViewById(R.id.silp_data_tab_import_range_list);

		yearsEdit = root.findViewById(R.id.silp_data_tab_range_years);
		// Enabled only while some selected option has dateNeeded; refreshDataPickers toggles it.
		yearsEdit.setEnabled(false);
		// TYPE_NULL suppresses the soft keyboard, so the range can only be changed through the
		// picker dialog.
		yearsEdit.setInputType(InputType.TYPE_NULL);
		yearsEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SilpYearsPickerDialog dialog = new SilpYearsPickerDialog();
				dialog.setYearsPickedFeedback(SilpDataTab.this);
				// The dialog opens on the current range, and because this fragment is its feedback
				// target, the choice comes back through onYearsPicked.
				dialog.setPreviouslyPickedYears(yearFrom, yearTo);
				dialog.show(getActivity().getSupportFragmentManager(), "years_picker");
			}
		});
		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));

		// The adapter constructor calls getActivity, so it is built here once the fragment is
		// attached, and every getter that touches optionsAdapter needs onCreateView to have run
		// first.
		optionsAdapter = new OptionsAdapter();
		optionsList.setAdapter(optionsAdapter);

		return root;
	}

	/**
	 * Returns the adapter's own set object, so callers that add to it change the live selection,
	 * as onCheckedChanged does.
	 */
	public Set<SilpImportOptions> getSelectedOptions() {
		return optionsAdapter.getSelected();
	}
	public Set<SilpImportOptions> getSelectedAndVisibleOptions() {
		// A new TreeSet of enums keeps declaration order, and options whose visible flag is false
		// are left out even when selected.
		Set<SilpImportOptions> selected = new TreeSet<SilpImportOptions>();
		for (SilpImportOptions option : getSelectedOptions())
			if (option.visible)
				selected.add(option);
		return selected;
	}
	public boolean isUpdateChecked() {
		return isUpdate.isChecked();
	}

	public void setEnabledIsUpdate(boolean enabled) {
		isUpdate.setEnabled(enabled);
	}

	/**
	 * Codes are copied in the set's declaration order and include selected options that are not
	 * visible, unlike getSelectedAndVisibleOptions; with PLANY and MAGAZYN selected the array
	 * holds their two codes in enum order.
	 */
	public SilpImportConfig getDataRange() {
		Set<SilpImportOptions> options = getSelectedOptions();
		String[] pObjects = new String[options.size()];
		int i = 0;
		for (SilpImportOptions option : options) {
			pObjects[i] = option.code;
			i++;
		}
		SilpImportConfig moduleDataRange = new SilpImportConfig(pObjects, yearFrom, yearTo);
		moduleDataRange.setUpdate(isUpdateChecked());

		return moduleDataRange;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The host must be a SilpImportActivity; its update flag is set first and then read back,
		// so the adapter's mode always mirrors the activity.
		if (isChecked) {
			((SilpImportActivity)getActivity()).setUpdate(true);
			optionsAdapter.setInUpdateMode(((SilpImportActivity)getActivity()).isUpdate());
			// Clears the selection at once and refills it asynchronously, so the redraw below
			// shows an empty selection until the background task finishes.
			optionsAdapter.selectUpdateOptions();

		} else {
			((SilpImportActivity)getActivity()).setUpdate(false);
			// Leaving update mode puts TAKSACYJNY into the selection and keeps whatever else is
			// already selected.
			optionsAdapter.getSelected().add(SilpImportOptions.TAKSACYJNY);
			optionsAdapter.setInUpdateMode(((SilpImportActivity)getActivity()).isUpdate());
		}
		optionsAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches a row's checkbox in the row view's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public CheckBox option;
	}

	private class OptionsAdapter extends BaseAdapter {
		private boolean inUpdateMode = false;
		private LayoutInflater inflater;
		private ArrayList<SilpImportOptions> visibleOptions;
		private Set<SilpImportOptions> selectedOptions;
		/**
		 * Written by the background task and read in onPostExecute on the UI thread; it is
		 * replaced by a whole new set, never changed in place.
		 */
		private volatile Set<SilpImportOptions> foundOptions = new TreeSet<SilpImportOptions>();

		public OptionsAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The visible list's order gives the row positions used by getCount and getView, and
			// the selection starts from the options flagged as selected by default.
			visibleOptions = SilpImportOptions.getVisible();
			selectedOptions = new TreeSet<SilpImportOptions>();
			selectedOptions.addAll(SilpImportOptions.getSelected());

		}
		public Set<SilpImportOptions> getSelected() { return selectedOptions; }
		public void setInUpdateMode(boolean inUpdateMode) { this.inUpdateMode = inUpdateMode; }

		public void selectUpdateOptions() {
			visibleOptions = SilpImportOptions.getVisible();

			selectedOptions.clear();
			// Queries run in doInBackground, off the UI thread; onPostExecute then merges
			// foundOptions into the selection, updates the year field and the menu, and redraws
			// the list.
			new AsyncTask<Void, Void, ArrayList<DataScopeItem>>() {
				@Override
				protected ArrayList<DataScopeItem> doInBackground(Void... params) {
					SilpConfiguration config = getSilpConfigFromPrefs();

					// Both numbers are padded to two digits, so rdlp "1" and inspectorate 5 give
					// the prefix "01-05"; only one zero is added, so longer values pass unchanged.
					String dbNrInspectorate = String.valueOf(config.getDbNrInspectorate());
					if (dbNrInspectorate.length() < 2) {
						dbNrInspectorate = "0" + dbNrInspectorate;
					}
					String dbNrRdlp = config.getDbNrRdlp();
					if (dbNrRdlp.length() < 2) {
						dbNrRdlp = "0" + dbNrRdlp;
					}

					ArrayList<DataScopeItem> dataScopeItems = buildDataScopeItems(dbNrRdlp + "-" + dbNrInspectorate);

					return dataScopeItems;
				}

				@Override
				protected void onPostExecute(ArrayList<DataScopeItem> result) {

					selectedOptions.addAll(foundOptions);
					refreshDataPickers();
					notifyDataSetChanged();
					invalidateOptionsMenu();

				}
			}.execute();



		}

		/**
		 * With no address the result is null; with no database name the configuration is built
		 * from rdlp and the inspectorate, which Integer.valueOf parses and which throws
		 * NumberFormatException if it is not numeric; otherwise the database name is used.
		 */
		private SilpConfiguration getSilpConfigFromPrefs() {
			AppProperties properties = AppProperties.getInstance();
			SilpConfiguration config = null;
			if (StringUtils.isNullOrEmpty(properties.getSilpAddress())) {
				// no SILP address configured: config stays null
			} else if (StringUtils.isNullOrEmpty(properties.getSilpDbName())) {
				config = new SilpConfiguration(
						properties.getSilpAddress(),
						properties.getSilpPort(),
						properties.getSilpLogin(),
						properties.getSilpRdlp(),
						Integer.valueOf(properties.getSilpInspectorate()));
			} else {
				config = new SilpConfiguration(
						properties.getSilpAddress(),
						properties.getSilpPort(),
						properties.getSilpLogin(),
						properties.getSilpDbName());
			}
			return config;
		}

		// Resources of the activity forced to the Polish locale
		Resources getLocalizedResources() {
			Context mContext = getActivity();
			Locale locale = new Locale("pl", "PL");
			Configuration conf = mContext.getResources().getConfiguration();
			// Works on a copy so the activity's own configuration is not switched to Polish; the
			// labels come out in Polish whatever the device locale.
			conf = new Configuration(conf);
			conf.setLocale(locale);
			Context localizedContext = mContext.createConfigurationContext(conf);
			return localizedContext.getResources();
		}


		/**
		 * Each block counts rows of one data group joined to f_arodes whose forest address starts
		 * with the prefix, adds a DataScopeItem holding the label, a has-data flag and the range
		 * text, and marks the option for selection when the count is above zero.
		 */
		private ArrayList<DataScopeItem> buildDataScopeItems(String adressPrefix) {
			ArrayList<DataScopeItem> scopeItems = new ArrayList<DataScopeItem>();
			// Local set, handed to the UI thread through foundOptions.
			Set<SilpImportOptions> selectedOptions = new TreeSet<SilpImportOptions>();

			Resources mResources = getLocalizedResources();
			try {
				DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(
						AMLDatabase.getDbPathDefault(), 17);

				String planySql = "SELECT COUNT(*),min(plan_year),max(plan_year) FROM f_object_measures" +
						" JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num" +
						" WHERE f_arodes.adress_forest LIKE ?";
				// The prefix is bound as a LIKE parameter with a trailing %, so "01-05" matches
				// every address that begins with those characters.
				GenericRawResults<String[]> planyRawResults = dbHelper.getDao(Layer.class).queryRaw(
						planySql, adressPrefix + "%");

				// An aggregate with no GROUP BY always yields one row, so the first result exists;
				// with no matching rows the count is "0" and min and max are null.
				String[] planyResults = planyRawResults.getFirstResult();
				String planyStringBuilder;
				// Range text rule: if either bound is null it shows "-", if both are equal it
				// shows that single value, otherwise it shows "A - B".
				if (planyResults[1] != null && planyResults[2] != null) {
					if (planyResults[1].equals(planyResults[2])) {
						planyStringBuilder = planyResults[1];
					} else {
						planyStringBuilder = planyResults[1] + " - " + planyResults[2];
					}
				} else {
					planyStringBuilder = "-";
				}
				DataScopeItem scopeItem = new DataScopeItem(
						mResources.getString(R.string.silpimportoptions_plany),
						Integer.valueOf(planyResults[0]) > 0,
						planyStringBuilder
				);
				scopeItems.add(scopeItem);
				// This adds to the local set on the background thread; onPostExecute adds it to
				// the selection and refreshes the list.
				if (Integer.valueOf(planyResults[0]) > 0)
					selectedOptions.add(SilpImportOptions.PLANY);

				String pozyskaniaSQL = "SELECT COUNT(*),min(orig_document_dat),max(orig_document_dat),min(wood_dat),max(wood_dat) FROM c_wood_head " +
						"JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos " +
						"JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num " +
						"WHERE f_arodes.adress_forest LIKE ?";
				GenericRawResults<String[]> pozyskaniaRawResults = dbHelper.getDao(Layer.class).queryRaw(
						pozyskaniaSQL, adressPrefix + "%");

				String[] pozyskaniaResults = pozyskaniaRawResults.getFirstResult();
				String pozyskanieStringBuilder;
				if (pozyskaniaResults[1] != null && pozyskaniaResults[2] != null) {
					if (pozyskaniaResults[1].equals(pozyskaniaResults[2])) {
						pozyskanieStringBuilder = pozyskaniaResults[1];
					} else {
						pozyskanieStringBuilder = pozyskaniaResults[1] + " - " + pozyskaniaResults[2];
					}
				} else {
					pozyskanieStringBuilder = "-";
				}
				DataScopeItem pozyskanieScopeItem = new DataScopeItem(
						mResources.getString(R.string.silpimportoptions_pozyskanie),
						Integer.valueOf(pozyskaniaResults[0]) > 0,
						pozyskanieStringBuilder
				);
				scopeItems.add(pozyskanieScopeItem);
				if (Integer.valueOf(pozyskaniaResults[0]) > 0)
					selectedOptions.add(SilpImportOptions.POZYSKANIE);

				// The stock entry uses the wood_dat bounds from the same query and the same count
				// as harvesting, so both options are selected together or not at all.
				String magazynStringBuilder;
				if (pozyskaniaResults[3] != null && pozyskaniaResults[4] != null) {
					if (pozyskaniaResults[3].equals(pozyskaniaResults[4])) {
						magazynStringBuilder = pozyskaniaResults[3];
					} else {
						magazynStringBuilder = pozyskaniaResults[3] + " - " + pozyskaniaResults[4];
					}
				} else {
					magazynStringBuilder = "-";
				}
				DataScopeItem magazynScopeItem = new DataScopeItem(
						mResources.getString(R.string.silpimportoptions_magazyn),
						Integer.valueOf(pozyskaniaResults[0]) > 0,
						magazynStringBuilder
				);
				scopeItems.add(magazynScopeItem);
				if (Integer.valueOf(pozyskaniaResults[0]) > 0)
					selectedOptions.add(SilpImportOptions.MAGAZYN);

				String planyUpdateSQL = "SELECT COUNT(*),min(upd_dat),max(upd_dat) FROM fc_object_measures " +
						"JOIN f_arodes ON fc_object_measures.object_ref=f_arodes.arodes_int_num " +
						"WHERE f_arodes.adress_forest LIKE ?";
				GenericRawResults<String[]> planyUpdateRawResults = dbHelper.getDao(Layer.class).queryRaw(
						planyUpdateSQL, adressPrefix + "%");

				String[] planyUpdateResults = planyUpdateRawResults.getFirstResult();
				String planyUpdateStringBuilder;
				if (planyUpdateResults[1] != null && planyUpdateResults[2] != null) {
					if (planyUpdateResults[1].equals(planyUpdateResults[2])) {
						planyUpdateStringBuilder = planyUpdateResults[1];
					} else {
						planyUpdateStringBuilder = planyUpdateResults[1] + " - " + planyUpdateResults[2];
					}
				} else {
					planyUpdateStringBuilder = "-";
				}
				DataScopeItem planyUpdateScopeItem = new DataScopeItem(
						mResources.getString(R.string.silpimportoptions_planyproj),
						Integer.valueOf(planyUpdateResults[0]) > 0,
						planyUpdateStringBuilder
				);
				scopeItems.add(planyUpdateScopeItem);
				if (Integer.valueOf(planyUpdateResults[0]) > 0)
					selectedOptions.add(SilpImportOptions.PLANYPROJ);

				String zleceniaSQL = "SELECT COUNT(*),min(ins_dat),max(ins_dat) FROM rn_zlc_odb " +
						"JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc " +
						"JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num " +
						"where adress_forest LIKE ?";
				GenericRawResults<String[]> zleceniaRawResults = dbHelper.getDao(Layer.class).queryRaw(
						zleceniaSQL, adressPrefix + "%");
				String[] zleceniaResults = zleceniaRawResults.getFirstResult();
				String zleceniaStringBuilder;
				if (zleceniaResults[1] != null && zleceniaResults[2] != null) {
					if (zleceniaResults[1].equals(zleceniaResults[2])) {
						zleceniaStringBuilder = zleceniaResults[1];
					} else {
						zleceniaStringBuilder = zleceniaResults[1] + " - " + zleceniaResults[2];
					}
				} else {
					zleceniaStringBuilder = "-";
				}
				DataScopeItem zleceniaScopeItem = new DataScopeItem(
						mResources.getString(R.string.silpimportoptions_zlecenia),
						Integer.valueOf(zleceniaResults[0]) > 0,
						zleceniaStringBuilder
				);
				scopeItems.add(zleceniaScopeItem);
				if (Integer.valueOf(zleceniaResults[0]) > 0)
					selectedOptions.add(SilpImportOptions.ZLECENIA);

				String zestawieniaSQL = "SELECT COUNT(*),min(rn_zest_odb.ins_dat),max(rn_zest_odb.ins_dat) FROM rn_zest_odb " +
						"JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zest_odb.nr_zlc " +
						"JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num " +
						"where adress_forest LIKE ?";
				GenericRawResults<String[]> zestawieniaRawResults = dbHelper.getDao(Layer.class).queryRaw(
						zestawieniaSQL, adressPrefix + "%");
				String[] zestawieniaResults = zestawieniaRawResults.getFirstResult();
				String zestawieniaStringBuilder;
				if (zestawieniaResults[1] != null && zestawieniaResults[2] != null) {
					if (zestawieniaResults[1].equals(zestawieniaResults[2])) {
						zestawieniaStringBuilder = zestawieniaResults[1];
					} else {
						zestawieniaStringBuilder = zestawieniaResults[1] + " - " + zestawieniaResults[2];
					}
				} else {
					zestawieniaStringBuilder = "-";
				}
				DataScopeItem zestawieniaScopeItem = new DataScopeItem(
						mResources.getString(R.string.silpimportoptions_zestawienia),
						Integer.valueOf(zestawieniaResults[0]) > 0,
						zestawieniaStringBuilder
				);
				scopeItems.add(zestawieniaScopeItem);
				if (Integer.valueOf(zestawieniaResults[0]) > 0)
					selectedOptions.add(SilpImportOptions.ZESTAWIENIA);

				String szkiceSQL = "select count(*), min(insert_date), max(insert_date) from g_forest_sketch gfs " +
						"join f_arodes fa on fa.arodes_int_num = gfs.arodes_int_num " +
						"where fa.adress_forest like ?";
				GenericRawResults<String[]> szkiceRawResults = dbHelper.getDao(Layer.class).queryRaw(
						szkiceSQL, adressPrefix + "%");
				String[] szkiceResults = szkiceRawResults.getFirstResult();
				String szkiceStringBuilder;
				if (szkiceResults[1] != null && szkiceResults[2] != null) {
					if (szkiceResults[1].equals(szkiceResults[2])) {
						szkiceStringBuilder = szkiceResults[1];
					} else {
						szkiceStringBuilder = szkiceResults[1] + " - " + szkiceResults[2];
					}
				} else {
					szkiceStringBuilder = "-";
				}
				DataScopeItem szkiceScopeItem = new DataScopeItem(
						mResources.getString(R.string.silpimportoptions_szkicelesne),
						Integer.valueOf(szkiceResults[0]) > 0,
						szkiceStringBuilder
				);
				scopeItems.add(szkiceScopeItem);
				if (Integer.valueOf(szkiceResults[0]) > 0)
					selectedOptions.add(SilpImportOptions.SZKICELESNE);

			} catch (SQLException e) {
				// doInBackground cannot declare SQLException, so a failed query (e.g. a missing
				// table) ends the queries and only the groups found so far are handed on.
				e.printStackTrace();
			}

			// Published only after the whole local set is built, so onPostExecute never sees a
			// half-filled set.
			foundOptions = selectedOptions;
			return scopeItems;
		}
		
		@Override
		public int getCount() {
			return visibleOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final SilpImportOptions item = visibleOptions.get(position);
			if (convertView == null) {				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.silp_import_list_item, null);
				holder.option = convertView.findViewById(R.id.silp_import_item_checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.option.setText(getEnumNameFromResources(visibleOptions.get(position)));
			// The condition is true only in update mode for an option whose availableInUpdate is
			// false; those rows are disabled and all others enabled.
			if (inUpdateMode && (!inUpdateMode || !item.availableInUpdate)) {
				holder.option.setEnabled(false);
				holder.option.setClickable(false);
			} else {
				holder.option.setEnabled(true);
				holder.option.setClickable(true);
			}
			// Options flagged as selected by default are locked on, but the final setChecked below
			// sets the shown check from selectedOptions.
			if (item.selected) {
				holder.option.setChecked(true);
				holder.option.setSelected(true);
				holder.option.setEnabled(false);
				holder.option.setClickable(false);
			} else {
				holder.option.setSelected(false);
			}
			// A new listener is attached on each bind because rows are recycled and each must
			// capture the item at its current position.
			holder.option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click has already toggled the box, so isChecked gives the new state.
					if (((CheckBox)v).isChecked()) {
						selectedOptions.add(item);
                    } else {
                        selectedOptions.remove(item);
                    }

                    refreshDataPickers();

                    // The list is redrawn only when a rule added an option, so the boxes it forced
                    // on appear checked.
                    if (checkRules())
                        optionsAdapter.notifyDataSetChanged();

					invalidateOptionsMenu();
		        }
		    });
			holder.option.setChecked(selectedOptions.contains(item));
			return convertView;
		}
		
		/**
		 * Uses the enum's string resource when one exists and falls back to the constant's name.
		 */
		private String getEnumNameFromResources(Enum<?> enumValue) {
			String resourceEnumName = ResourcesHelper.getStringForEnum(getActivity(), enumValue);
			return (resourceEnumName != null) ? resourceEnumName : enumValue.name();
		}
		
		/**
		 * Rules: harvesting needs stock, and orders or statements need plans; the result is true
		 * only if something was added, and adding nothing leaves the set as it was.
		 */
		private boolean checkRules() {
			boolean anyAdded = false;

			if (selectedOptions.contains(SilpImportOptions.POZYSKANIE) && !selectedOptions.contains(SilpImportOptions.MAGAZYN)) {
				selectedOptions.add(SilpImportOptions.MAGAZYN);
				anyAdded = true;
			}

			if ((selectedOptions.contains(SilpImportOptions.ZLECENIA) || selectedOptions.contains(SilpImportOptions.ZESTAWIENIA))
					&& !selectedOptions.contains(SilpImportOptions.PLANY)) {
				selectedOptions.add(SilpImportOptions.PLANY);
				anyAdded = true;
			}

			return anyAdded;
		}
		
		/**
		 * An empty selection, or one with no date-needing option, disables the year field.
		 */
		private void refreshDataPickers() {
			boolean showDate = false;

			for (SilpImportOptions option : selectedOptions) {
				if (option.dateNeeded) {
					showDate = true;
					break;
				}
			}
			yearsEdit.setEnabled(showDate);
		}
	}

	/**
	 * Guards against a detached fragment, where getActivity is null, for example when the
	 * background task finishes after the tab is gone.
	 */
	private void invalidateOptionsMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onYearsPicked(int yearFrom, int yearTo) {
		this.yearFrom = yearFrom;
    	this.yearTo = yearTo;
		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));
	}
	
	private String buildYearRangeString(int yearFrom, int yearTo) {
		return yearFrom + " - " + yearTo;
	}
}
