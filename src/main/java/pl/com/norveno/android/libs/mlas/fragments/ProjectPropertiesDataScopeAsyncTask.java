/*
 * Checks in the background which data sets exist in the local database for one forest address
 * prefix. The result is shown as rows of read-only checkboxes in the owning fragment.
 * doInBackground opens its own database helper, runs one count query per group against tables
 * joined to f_arodes, and builds an ordered list of DataScopeItem values, some with date ranges.
 * onPostExecute inflates one row per item into the fragment's data_scope layout and hides the
 * progress view.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;

public class ProjectPropertiesDataScopeAsyncTask extends AsyncTask<Void, Void, ArrayList<DataScopeItem>> {
	private ProjectPropertiesFragment fragment;
	protected Context mContext;
	protected String nadlesnictwo;

	/**
	 * The context is taken from the fragment when the task is built, so the task must be created
	 * while the fragment is attached.
	 */
	public ProjectPropertiesDataScopeAsyncTask(ProjectPropertiesFragment fragment,  String nadlesnictwo){
		super();
		mContext = fragment.getActivity();
		this.fragment = fragment;
		this.nadlesnictwo = nadlesnictwo;
	}
	@Override
	protected ArrayList<DataScopeItem> doInBackground(Void... voids) {
		ArrayList<DataScopeItem> items = new ArrayList<DataScopeItem>();
		String rawSql;
		Dao<Layer, Long> layersDao;
		DatabaseOpenHelper dbHelper = null;
		// prefix match on the forest address, passed as a query argument
		String addressPattern = nadlesnictwo + "%";
		try {
			dbHelper = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17);
			// taksacyjny
			rawSql = "SELECT COUNT(*) FROM f_arodes WHERE adress_forest LIKE ?";
			layersDao = dbHelper.getDao(Layer.class);
			// Every query binds the same prefix pattern and reads only the first result row.
			GenericRawResults<String[]> rawResults = layersDao.queryRaw(rawSql, addressPattern);
			String[] row = rawResults.getFirstResult();
			// COUNT(*) comes back as text and is parsed here; any count above zero marks the set
			// as present.
			Integer count = Integer.valueOf(row[0]);
			items.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_taksacyjny), (count > 0)));

			// ewidencja
			rawSql = "SELECT Count(*) FROM "
					+ "f_arodes, f_arod_land_use, f_parcel_land_use, f_parcel "
					+ "WHERE " + "f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num AND "
					+ " f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num AND "
					+ " f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr AND "
					+ " f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num "
					+ "AND f_arodes.adress_forest LIKE ?";
			layersDao = dbHelper.getDao(Layer.class);
			rawResults = layersDao.queryRaw(rawSql, addressPattern);
			row = rawResults.getFirstResult();
			count = Integer.valueOf(row[0]);
			items.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_ewidencja),
							(count > 0)));

			// plany
			rawSql = "SELECT COUNT(*),min(plan_year),max(plan_year) " +
					"FROM f_object_measures " +
					"JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num " +
					"WHERE " +
					"f_arodes.adress_forest LIKE ?";
			layersDao = dbHelper.getDao(Layer.class);
			rawResults = layersDao.queryRaw(rawSql, addressPattern);
			row = rawResults.getFirstResult();
			String planyInterval = "-";
			// The date range is '-' when either bound is null, a single value when min equals max,
			// and otherwise 'min - max', e.g. 2019 and 2023 give "2019 - 2023".
			if(row[1] != null && row[2] != null){
				if(row[1].equals(row[2])){
					planyInterval = row[1];
				}else{
					planyInterval = row[1] + " - " + row[2];
				}
			}
			items.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_plany),
							(Integer.valueOf(row[0]) > 0),
							planyInterval));

			// pozyskanie
			String rawSql2 = "SELECT COUNT(*),min(orig_document_dat),max(orig_document_dat),min(wood_dat),max(wood_dat) " +
					"FROM c_wood_head " +
					"JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos " +
					"JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num " +
					"WHERE " +
					"f_arodes.adress_forest LIKE ?";
			layersDao = dbHelper.getDao(Layer.class);
			// This query returns five columns. The magazyn row below reuses its wood dates
			// (columns 3 and 4), so row must not be replaced in between.
			rawResults = layersDao.queryRaw(rawSql2, addressPattern);
			row = rawResults.getFirstResult();
			String pozyskanieInterval = "-";
			if(row[1] != null && row[2] != null){
				if(row[1].equals(row[2])){
					pozyskanieInterval = row[1];
				}else{
					pozyskanieInterval = row[1] + " - " + row[2];
				}
			}
			items.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_pozyskanie),
							(Integer.valueOf(row[0]) > 0),
							pozyskanieInterval));

			// magazyn - uses the wood dates from the pozyskanie query
			String magazynInterval = "-";
			if(row[3] != null && row[4] != null){
				if(row[3].equals(row[4])){
					magazynInterval = row[3];
				}else{
					magazynInterval = row[3] + " - " + row[4];
				}
			}
			// magazyn takes the pozyskanie count, so both checkboxes always match.
			items.add(new DataScopeItem(
					mContext.getResources().getString(
							R.string.silpimportoptions_magazyn),
							(Integer.valueOf(row[0]) > 0),
							magazynInterval));


		} catch (java.sql.SQLException | IllegalArgumentException e) {
			// The error is printed and the rows read so far are shown as a partial table; a missing
			// database file gives no connection source, which the DAO rejects with
			// IllegalArgumentException.
			e.printStackTrace();
		} finally {
			// Closing in finally releases the database after both success and failure.
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		// The list keeps insertion order, which becomes the row order on screen; after an error it
		// holds only the sets read before the failure.
		return items;
	}

	@Override
	protected void onPostExecute(ArrayList<DataScopeItem> items) {
		// If the fragment's view is gone, or the layout has no data_scope, no rows are added and
		// the progress view stays visible.
		View rootView = fragment.getView();
		if (rootView != null) {
			LinearLayout dataScopeTbl = (LinearLayout) rootView
					.findViewById(R.id.data_scope);
			if (dataScopeTbl != null) {
				for(DataScopeItem item : items) {
					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View row = inflater.inflate(
							R.layout.project_properties_data_scope_table_row, null);
					CheckBox isActiveCheckBox = (CheckBox) row
							.findViewById(R.id.checkbox);
					isActiveCheckBox.setChecked(item.getValue());
					// Disabled and not clickable, so the checkbox only displays the count result.
					isActiveCheckBox.setEnabled(false);
					isActiveCheckBox.setClickable(false);
					((TextView) row.findViewById(R.id.data)).setText(item.getTitle());
					((TextView) row.findViewById(R.id.datesRange)).setText(item.getDateRange());
					// Rows are appended after whatever the table already holds.
					dataScopeTbl.addView(row);
				}
				// The progress view is hidden only after every row has been added.
				rootView.findViewById(R.id.progress).setVisibility(View.GONE);
				dataScopeTbl.invalidate();
			}
		}
	}

}
