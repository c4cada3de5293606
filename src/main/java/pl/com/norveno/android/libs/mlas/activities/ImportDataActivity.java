package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportMode;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.ImportVectorDataService;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Import of a forest data package (zip): the package given as "selectedFile" (a uri; "onlyUpdate"
 * updates the data already held), or one the user picks, goes to {@link ImportVectorDataService}.
 * When the forest data is in, the package's own surveys and OSM data are handed to
 * {@link #importSurveys(File, boolean)} and {@link #importOSM(File)}. Returns RESULT_OK after a
 * successful import.
 */
public class ImportDataActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> {

	private static final int PICK_PACKAGE_REQUEST = 9931;
	private static final String STATE_KEY = "import_state";

	private enum State {PICKING, IMPORTING_DATA, IMPORTING_SURVEYS, DONE}

	protected boolean updateOnlyMode = false;
	private State state;

	private final BroadcastReceiver importReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra(ImportVectorDataService.IMPORT_PROGRESS_MSG_PARAM)) {
				ProgressInfoDialogFragment.showOrUpdate(ImportDataActivity.this,
						intent.getStringExtra(ImportVectorDataService.IMPORT_PROGRESS_MSG_PARAM));
			} else if (intent.hasExtra(ImportVectorDataService.IMPORT_FINISH_RESULT_PARAM)) {
				onImportStepFinished(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.data_import_title);
		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,
				new IntentFilter(ImportVectorDataService.IMPORT_STATUS_ACTION));

		updateOnlyMode = getIntent().getBooleanExtra("onlyUpdate", false);
		if (savedInstanceState != null) {
			state = State.valueOf(savedInstanceState.getString(STATE_KEY));
		} else if (getIntent().getExtras() != null && getIntent().getExtras().get("selectedFile") != null) {
			// a path from the data dialog, a content uri from the extended one
			startImport(Uri.parse(getIntent().getExtras().get("selectedFile").toString()));
		} else {
			state = State.PICKING;
			FilePickerHelper.selectFileToDownload(this, FilePickerTypes.ZIP, PICK_PACKAGE_REQUEST);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_KEY, state.toString());
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PACKAGE_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				startImport(data.getData());
			} else {
				finish();
			}
		}
	}

	private void startImport(Uri packageUri) {
		state = State.IMPORTING_DATA;
		ProgressInfoDialogFragment.showOrUpdate(this, getString(R.string.data_import_title));
		Intent intent = new Intent(this, ImportVectorDataService.class);
		intent.setAction(ImportVectorDataService.IMPORT_DATA_ACTION);
		intent.putExtra(ImportVectorDataService.FILE_URI_PARAM, packageUri);
		intent.putExtra(ImportVectorDataService.IMPORT_MODE_PARAM,
				updateOnlyMode ? AMLDatabaseImportMode.UPDATE_WOOD_MODE : AMLDatabaseImportMode.EMPTY_MODE);
		startService(intent);
	}

	/**
	 * The end of the forest data import starts the surveys and OSM data of the package; the end of
	 * the survey import (reported on the same action) ends the screen.
	 */
	private void onImportStepFinished(Intent intent) {
		AMLDatabaseImportResult result = (AMLDatabaseImportResult) intent.getSerializableExtra(ImportVectorDataService.IMPORT_FINISH_RESULT_PARAM);
		if (State.IMPORTING_DATA.equals(state) && AMLDatabaseImportResult.SUCCESS.equals(result)) {
			String location = intent.getStringExtra(ImportVectorDataService.IMPORT_FINISH_FILE_LOCATION);
			boolean extracted = intent.getBooleanExtra(ImportVectorDataService.IMPORT_FINISH_IS_FILE_EXTRACTED, false);
			if (location != null) {
				File unzippedPackage = new File(location);
				importOSM(unzippedPackage);
				state = State.IMPORTING_SURVEYS;
				if (importSurveys(unzippedPackage, extracted)) {
					return;
				}
			}
		}
		if (!State.DONE.equals(state)) {
			finishImport(State.IMPORTING_SURVEYS.equals(state) ? AMLDatabaseImportResult.SUCCESS : result);
		}
	}

	private void finishImport(AMLDatabaseImportResult result) {
		state = State.DONE;
		ProgressInfoDialogFragment.hideDialog(this);
		if (result != null) {
			Toast.makeText(this, AMLDatabaseImportResult.getInfoResourceId(result), Toast.LENGTH_LONG).show();
		}
		setResult(AMLDatabaseImportResult.SUCCESS.equals(result) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Imports the surveys a package brings; true when an import was started (it reports its end on
	 * the import status action). A package of forest data alone brings none.
	 */
	public boolean importSurveys(File unzippedPackagePath, boolean isFileExtracted) {
		return false;
	}

	/**
	 * Imports the OSM data a package brings; true when it was handled.
	 */
	public boolean importOSM(File unzippedPackage) {
		return false;
	}
}
