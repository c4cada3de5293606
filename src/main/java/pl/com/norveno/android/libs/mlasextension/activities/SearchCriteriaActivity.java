/*
 * Shows the searchable attributes as "layer: attribute" lines in a plain list. onCreate builds an
 * empty ArrayAdapter, wires the add button to AddSearchCriteriaDialog and starts a loader whose
 * SearchCriteriaLoader reads the criteria through this activity's database helper. onLoadFinished
 * then refills the adapter. reloadList restarts that loader on the UI thread, so it can be called
 * from any thread.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SearchCriteria;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SearchCriteriaLoader;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddSearchCriteriaDialog;

/**
 * Lists the searchable attributes (layer: attribute); "add" opens AddSearchCriteriaDialog, which
 * makes one more attribute searchable and reloads the list.
 */
public class SearchCriteriaActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
	/**
	 * Id under which initLoader and restartLoader find the same loader; it only has to be unique
	 * within this activity's LoaderManager.
	 */
	private static final int CRITERIA_LOADER = 47;
	private ArrayAdapter<String> adapter;

	private final LoaderManager.LoaderCallbacks<List<SearchCriteria>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<SearchCriteria>>() {
		@Override
		public Loader<List<SearchCriteria>> onCreateLoader(int id, Bundle args) {
			return new SearchCriteriaLoader(SearchCriteriaActivity.this, getHelper());
		}

		@Override
		public void onLoadFinished(Loader<List<SearchCriteria>> loader, List<SearchCriteria> data) {
			// Cleared first so a reload replaces the lines instead of appending duplicates.
			adapter.clear();
			for (SearchCriteria criteria : data) {
				adapter.add(criteria.getLayer() + ": " + criteria.getAttribute());
			}
		}

		@Override
		public void onLoaderReset(Loader<List<SearchCriteria>> loader) {
			// The loader's data is being dropped, so no stale lines stay visible.
			adapter.clear();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_criteria);
		// Created before initLoader because the loader callbacks write into it.
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.search_criteria_list)).setAdapter(adapter);
		findViewById(R.id.search_criteria_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AddSearchCriteriaDialog().show(getSupportFragmentManager(), "addSearchCriteria");
			}
		});
		getLoaderManager().initLoader(CRITERIA_LOADER, null, loaderCallbacks);
	}

	public void reloadList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// restartLoader discards the current loader and obtains a new one through
				// onCreateLoader, so the criteria are read again and onLoadFinished refills the
				// list.
				getLoaderManager().restartLoader(CRITERIA_LOADER, null, loaderCallbacks);
			}
		});
	}
}
