/*
 * Lets the user pick an EPSG code from the spatial_ref_sys table, filling the list view and filter
 * input that BaseEPSGPickerDialog provides. Creating the view and every edit of the filter text
 * each start a LoadEPSGFromDbTask. The task opens the database lazily, builds a cursor with the
 * last-picked codes first and then the rest, and swaps that cursor into CursorEPSGAdapter, closing
 * the old one. dbAccessLock and viewDestroyed stop tasks from touching the database after
 * onDestroyView has closed it. Picking a row stores the code as last picked and reports it to the
 * listener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * List of EPSGs selectable in this class needs database of all supported EPSGs. The definition of these codes should be placed in
 * "spatial_ref_sys" table of SQLite database with filename stored in {@link AppProperties#getVectorDbPath()}
 */
public class AllSupportedEPSGPickerDialog extends BaseEPSGPickerDialog {

	public static final String EPSG_TABLE = "spatial_ref_sys";
	public static final String EPSG_CODE_COLUMN = "srid";
	public static final String EPSG_NAME_COLUMN = "ref_sys_name";
	public static final String EPSG_PROJ4_COLUMN = "proj4text";

	/**
	 * CursorAdapter requires a column named _id, so srid is selected a second time under that
	 * alias.
	 */
	private static final String[] COLUMNS = { EPSG_CODE_COLUMN + " AS _id", EPSG_CODE_COLUMN, EPSG_NAME_COLUMN };

	/**
	 * Guards the lazy opening, querying and closing of db and the cursor swap, since several load
	 * tasks can run at once while typing.
	 */
	private final Object dbAccessLock = new Object();

	private SQLiteDatabase db;

	/**
	 * Set under the lock in onDestroyView; any task that starts after that returns null instead of
	 * reopening the database.
	 */
	private boolean viewDestroyed;

	private CursorEPSGAdapter adapter;

	private FilterListener filterListener;

	/**
	 * Loaded once by the first task and also read by the adapter to highlight rows; codes are
	 * strings, compared with String.valueOf of the row's int code.
	 */
	private List<String> lastPickedCodes;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter is created on attach with no cursor; rows appear only after the first load
		// swaps one in.
		adapter = new CursorEPSGAdapter(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Reset on each view creation so that loads run again after an earlier onDestroyView.
		viewDestroyed = false;
		filterListener = new FilterListener();
		epsgFilterInput.addTextChangedListener(filterListener);

		listView.setAdapter(adapter);

		// The first load runs with no parameter, so filterValue is null and nothing is filtered.
		new LoadEPSGFromDbTask().execute();

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// getCodeAtPosition returns -1 when there is no cursor; only a positive code is stored and
		// reported, and the dialog is dismissed in every case.
		int epsg = adapter.getCodeAtPosition(position);

		if (epsg > 0) {
			EPSGLastChoicePersister.setLastPickedCodeForAll(getActivity(), String.valueOf(epsg));
			if (mOnEpgsPickedListener != null)
				mOnEpgsPickedListener.onEPSGPicked(epsg);
		}
		dismiss();
	}

	@Override
	public void onDestroyView() {

		// The shown cursor is closed before the database it reads from is closed below.
		if (adapter.getCursor() != null) {
			adapter.getCursor().close();
		}

		synchronized (dbAccessLock) {
			viewDestroyed = true;
			if (db != null) {
				db.close();
				db = null;
			}
		}

		super.onDestroyView();
	}

	private class FilterListener implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every edit starts a new task; each finished task's cursor replaces the one shown.
			new LoadEPSGFromDbTask().execute(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	}

	private class LoadEPSGFromDbTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected Cursor doInBackground(String... params) {

			synchronized (dbAccessLock) {

				if (viewDestroyed) {
					return null;
				}
				if (db == null) {
					// Opens the existing file named by getVectorDbPath; the helper's onCreate adds
					// no tables.
					VectorDatabaseHelper helper = new VectorDatabaseHelper(getActivity().getApplicationContext());
					db = helper.getReadableDatabase();
					if (db == null) {
						return null;
					}
				}

			String filterValue = params.length > 0 ? params[0] : null;

			if (lastPickedCodes == null) {
				lastPickedCodes = EPSGLastChoicePersister.getLastPickedEPSGCodesForAll(getActivity());
			}

			// One cursor per last-picked code, then one for all other codes, merged so the picked
			// codes come first in their stored order. Example: codes 2180 and 4326 give the
			// conditions "srid = 2180", "srid = 4326", and then "srid > 0 AND srid NOT IN
			// (2180,4326) OR ref_sys_name LIKE ? AND srid > 0".
			if (lastPickedCodes != null && !lastPickedCodes.isEmpty()) {
				StringBuilder selectionStringBuilder = new StringBuilder("(");
				Cursor[] cursors = new Cursor[lastPickedCodes.size() + 1];
				for (int i = 0; i < lastPickedCodes.size(); i++) {
					cursors[i] = prepareCursor(EPSG_CODE_COLUMN + " = " + lastPickedCodes.get(i), filterValue);
					if (i > 0)
						selectionStringBuilder.append(",");
					selectionStringBuilder.append(lastPickedCodes.get(i));
				}
				String lastCursorSelectionString =
						EPSG_CODE_COLUMN + " > 0 " +
								"AND " + EPSG_CODE_COLUMN + " NOT IN " +
								selectionStringBuilder.append(")").toString() +
								" OR "+ EPSG_NAME_COLUMN + " LIKE ? AND " + EPSG_CODE_COLUMN + " > 0 ";
				// The second argument starts with %, and prepareCursor appends another %, so the
				// name is matched anywhere. Example: filter "21" binds "21%" to the code and
				// "%21%" to the name; AND binds tighter than OR, so a row matches on the code
				// prefix plus the NOT IN test, or on the name.
				cursors[cursors.length - 1] = prepareCursor(lastCursorSelectionString, filterValue, "%" + filterValue);
				return new MergeCursor(cursors);
			}
			else {
				if (!TextUtils.isEmpty(filterValue)) {
					String selectionString = EPSG_CODE_COLUMN + " > 0 " +
							" OR "+ EPSG_NAME_COLUMN + " LIKE ? AND " + EPSG_CODE_COLUMN + " > 0 ";
					return prepareCursor(selectionString, filterValue, "%" + filterValue);
				}
				else {
					String selectionString = EPSG_CODE_COLUMN + " > 0 ";
					return prepareCursor(selectionString, filterValue);
				}
			}
			}
		}

		/**
		 * If any argument is null or empty, the conditions run alone with no arguments. Otherwise
		 * each argument gets a trailing %, and "srid LIKE ? AND " is prepended, so the first
		 * argument filters codes by prefix; for a per-code cursor, a picked code is listed only if
		 * it starts with the typed text.
		 */
		private Cursor prepareCursor(String conditions, String... filterValue) {
			Cursor cursor;
			boolean noFilter = false;
			for (int i = 0; i < filterValue.length; i++) {
				if (TextUtils.isEmpty(filterValue[i])) {
					noFilter = true;
					break;
				}
				filterValue[i] += "%";
			}

			if (noFilter) {
				cursor = db.query(EPSG_TABLE, COLUMNS, conditions, null, null, null, EPSG_CODE_COLUMN);
			} else {
				cursor = db.query(EPSG_TABLE, COLUMNS,
						EPSG_CODE_COLUMN + " LIKE ?" + " AND " + conditions, filterValue, null, null, EPSG_CODE_COLUMN);
			}
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			synchronized (dbAccessLock) {
				// Swapped under the lock so it cannot interleave with onDestroyView; a null result
				// empties the list, and the replaced cursor is closed here.
				Cursor oldCursor = adapter.swapCursor(result);
				if (oldCursor != null) {
					oldCursor.close();
				}
			}
			onFoundEPSGs();
		}
	}

	/**
	 * Inner class for connecting with database holding definition of all supported EPSGs
	 */
	private class VectorDatabaseHelper extends SQLiteOpenHelper {

		public VectorDatabaseHelper(Context context) {
			// Opens the database with version 19; because onCreate and onUpgrade do nothing, the
			// existing file's tables are used exactly as they are.
			super(context, AppProperties.getInstance().getVectorDbPath(), null, 19);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// do nothing, the database is not created here
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
	}

	private class CursorEPSGAdapter extends CursorAdapter {
		private final LayoutInflater inflater;
		final int lastPickedBackgroundColor;
		final int transparentColor;

		public CursorEPSGAdapter(Context context) {
			super(context, null, 0);
			inflater = LayoutInflater.from(context);
			lastPickedBackgroundColor = context.getResources().getColor(R.color.last_picked_item_background);
			transparentColor = context.getResources().getColor(android.R.color.transparent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder vh = (ViewHolder) view.getTag();
			// Columns are looked up by name, since the _id alias adds an extra column at the
			// front.
			int codeColumnIndex = cursor.getColumnIndex(EPSG_CODE_COLUMN);
			int nameColumnIndex = cursor.getColumnIndex(EPSG_NAME_COLUMN);

			int epsg = cursor.getInt(codeColumnIndex);
			String epsgName = cursor.getString(nameColumnIndex);

			String code = String.valueOf(epsg);
			vh.epsgCode.setText(code);
			vh.epsgName.setText(epsgName);

			// highlight last picked items
			if(lastPickedCodes != null && lastPickedCodes.contains(code)) {
				view.setBackgroundColor(lastPickedBackgroundColor);
			}
			else {
				view.setBackgroundColor(transparentColor);
			}
		}

		/**
		 * Moves the shared cursor to the row and reads its code; returns -1 when no cursor is set.
		 */
		public int getCodeAtPosition(int position) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null) {
				cursor.moveToPosition(position);
				return cursor.getInt(cursor.getColumnIndex(EPSG_CODE_COLUMN));
			}
			return -1;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// LIST_VIEW_RESOURCE_ID comes from the base class, and its layout must contain
			// epsg_code and epsg_name.
			View view = inflater.inflate(LIST_VIEW_RESOURCE_ID, parent, false);

			ViewHolder vh = new ViewHolder();
			vh.epsgCode = view.findViewById(R.id.epsg_code);
			vh.epsgName = (TextView) view.findViewById(R.id.epsg_name);

			view.setTag(vh);
			return view;
		}

		private class ViewHolder {
			TextView epsgCode;
			TextView epsgName;
		}
	}
}
