/*
 * Imports a batch of shapefiles, each as one vector layer, records metadata for each, and reports
 * progress and the final outcome over EventBus. onHandleIntent reads the pairs and options from
 * the intent, opens a vector-database transaction and an ORMLite metadata transaction, and calls
 * importVector for each pair inside both. If any layer fails, the vector database is rolled back
 * and the failure is posted. getHelper acquires the metadata helper lazily, and cleanup releases
 * it at the end of each intent.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

import dorvoza.VectorDatabase;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class VectorGroupImporterService extends IntentService {

	/**
	 * These are intent extra keys. The pairs extra must be present and must hold only
	 * VectorFileAndNamePair elements; the other three are optional.
	 */
	public static final String FILE_AND_NAME_PAIRS = "fileAndNamePairs";
	public static final String EPSG_KEY = "epsg";
	public static final String ENCODING_KEY = "encoding";
	public static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";

	private static final String TAG = VectorGroupImporterService.class.getSimpleName();
	private MetaDatabaseHelper metaDatabaseHelper;

	public VectorGroupImporterService() {
		super(TAG);
	}

	/**
	 * Acquires the ORMLite helper on first use and then reuses it, so the single releaseHelper
	 * call in cleanup matches it.
	 */
	public MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}

	private void cleanup() {
		if (metaDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			metaDatabaseHelper = null;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Parcelable[] parcelableArrayExtra = intent.getParcelableArrayExtra(FILE_AND_NAME_PAIRS);

		// A Parcelable[] cannot be cast to the subtype array, so the elements are copied;
		// arraycopy throws ArrayStoreException if any element has another type.
		final VectorFileAndNamePair[] fileAndNamePairs = new VectorFileAndNamePair[parcelableArrayExtra.length];

		System.arraycopy(parcelableArrayExtra, 0, fileAndNamePairs, 0, parcelableArrayExtra.length);

		// This is -1 when the extra is absent. The same value goes unchanged to every layer's
		// import and metadata entry.
		final int sourceEpsg = intent.getIntExtra(EPSG_KEY, -1);

		final String encoding = intent.getStringExtra(ENCODING_KEY);
		final boolean ignoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);

		final VectorDatabase db = AMLDatabase.getInstance();
		try {
			try {
				// The vector transaction opens before the ORMLite one and commits inside the
				// callable only after the last layer, so every layer shares it.
				db.beginTransaction();
				TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws SQLException {
						try {
							for (VectorFileAndNamePair fileAndNamePair : fileAndNamePairs) {
								onImportingLayer(fileAndNamePair.getLayerName());

								importVector(db, fileAndNamePair.getLayerName(),
										VectorDatabase.getNormalizedTableName(fileAndNamePair.getLayerName()),
										sourceEpsg, encoding,
										new File(fileAndNamePair.getFileAbsolutePath()), ignoreXmlDefinition);
							}

							db.commitTransaction();
							// This is posted after the vector commit but before callInTransaction
							// commits the metadata.
							onImportFinished(true);
						} catch (dorvoza.Exception e) {
							// Wrapping the error lets callInTransaction roll back the metadata
							// transaction, and the catch below then rolls back the vector
							// database.
							throw new SQLException(e);
						}

						return null;
					}
				});
			} catch (SQLException e) {
				// Reached for any failed layer, since dorvoza errors inside the callable are
				// rethrown as SQLException.
				Log.e(TAG, "Error while creating vector layer: " + e.getMessage());

				db.rollbackTransaction();
				onImportFinished(false);
			}
		} catch (dorvoza.Exception e) {
			// Reached when beginTransaction or rollbackTransaction itself throws; no further
			// rollback is tried here.
			Log.e(TAG, "Error handling savepoints in vector db");
			onImportFinished(false);
		}
		cleanup();
	}

	private void onImportingLayer(String layerName) {
		String template = getString(R.string.vector_layer_importing_template);

		// Fills the localized template with the layer name using the device locale.
		String message = String.format(Locale.getDefault(), template, layerName);

		EventBus.getDefault().post(new ImportStatusEvent(message));
	}

	private void onImportFinished(boolean importSuccessful) {
		EventBus.getDefault().post(new ImportStatusEvent(importSuccessful));
	}

	/**
	 * groupName is the name taken from the pair and layerName is its normalized table name. A
	 * false return from importShapefile becomes an exception that aborts the whole batch.
	 */
	private void importVector(VectorDatabase db, String groupName, String layerName, int sourceEpsg, String encoding, File file, boolean ignoreXmlDefinition) throws dorvoza.Exception, SQLException {
		// with its spatial index, as a single import makes it: the map's tiles and the project sync rely on it
		if (!db.importShapefile(file, layerName, sourceEpsg, encoding, false, true)) {
			throw new dorvoza.Exception("Cannot import layer " + groupName);
		}

		ImporterServiceHelper.createVectorMetabaseEntries(
				db, layerName, groupName, false, null, sourceEpsg,
				getHelper(), null, null, ignoreXmlDefinition, null, true);
	}

	/**
	 * A CHANGE_STATUS event carries only a message, and a FINISHED event carries only the success
	 * flag; the other field stays null or false, so check getStatusType first.
	 */
	public static class ImportStatusEvent {

		private String statusMessage;
		private boolean importSuccessful;
		private final StatusType statusType;

		public enum StatusType {
			FINISHED,
			CHANGE_STATUS,
		}

		public ImportStatusEvent(String statusMessage) {
			this.statusType = StatusType.CHANGE_STATUS;
			this.statusMessage = statusMessage;
		}

		public ImportStatusEvent(boolean importSuccessful) {
			this.statusType = StatusType.FINISHED;
			this.importSuccessful = importSuccessful;
		}

		public boolean isImportSuccessful() {
			return importSuccessful;
		}

		public StatusType getStatusType() {
			return statusType;
		}

		public String getStatusMessage() {
			return statusMessage;
		}
	}
}
