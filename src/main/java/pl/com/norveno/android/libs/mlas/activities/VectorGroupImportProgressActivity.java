/*
 * Forwards the import parameters it was started with to VectorGroupImporterService and shows the
 * service's progress. While resumed, it listens on the default EventBus for status events. Status
 * messages go into progressText, and a finished event clears the vector cache on success and
 * reports the outcome through onImportFinished. The close button returns to MapLayerConfigActivity
 * and flags it dirty after a successful import.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.services.VectorFileAndNamePair;
import pl.com.norveno.android.services.VectorGroupImporterService;

public class VectorGroupImportProgressActivity extends BaseLayerGroupImportActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.vector_group_import_title);
    }

    @Override
    protected void startImportService(Bundle extras) {
        Parcelable[] pairs = extras.getParcelableArray("fileAndNamePairs");
        // Missing extras fall back to an epsg of -1 and ignoreXmlDefinition false, and are passed
        // on as these values.
        int epsg = extras.getInt("epsg", -1);
        String encoding = extras.getString("encoding");
        boolean ignoreXmlDefinition = extras.getBoolean("ignoreXmlDefinition", false);
        Intent vectorGroupImportService = new Intent(this, VectorGroupImporterService.class);
        vectorGroupImportService.putExtra("epsg", epsg);
        vectorGroupImportService.putExtra("encoding", encoding);
        vectorGroupImportService.putExtra("ignoreXmlDefinition", ignoreXmlDefinition);
        // Without a pairs array the extra is simply not put, and the service is started anyway.
        if (pairs != null){
            // Copy into a typed array so the service receives VectorFileAndNamePair[]
            VectorFileAndNamePair[] fileAndNamePairs = new VectorFileAndNamePair[pairs.length];
            System.arraycopy(pairs, 0, fileAndNamePairs, 0, pairs.length);
            vectorGroupImportService.putExtra("fileAndNamePairs", fileAndNamePairs);
        }
        startService(vectorGroupImportService);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close ) {
            Intent returnToMainMenuIntent = new Intent(this, MapLayerConfigActivity.class);
            if (importSuccessful) {
                returnToMainMenuIntent.putExtra("isDirty", true);
            }

            // If MapLayerConfigActivity is already in the task, the activities above it, this one
            // included, are finished instead of a new copy being stacked.
            returnToMainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(returnToMainMenuIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so status events posted while the screen is paused are
        // not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onImportStatusEvent(final VectorGroupImporterService.ImportStatusEvent importStatusEvent) {
        // The subscriber uses EventBus's default posting mode and runs on the thread that posted
        // the event, so view updates are moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VectorGroupImporterService.ImportStatusEvent.StatusType.FINISHED.equals(importStatusEvent.getStatusType())) {
                    if (importStatusEvent.isImportSuccessful()) {
                        // The vector cache is cleared and importSuccessful is set before
                        // onImportFinished, so a later close passes isDirty.
                        new CacheManager.ClearVectorCacheTask().execute();
                        importSuccessful = true;
                        onImportFinished(getString(R.string.tcloud_import_successful));
                    } else {
                        onImportFinished(getString(R.string.tcloud_import_error));
                    }
                } else if (VectorGroupImporterService.ImportStatusEvent.StatusType.CHANGE_STATUS.equals(importStatusEvent.getStatusType())) {
                    progressText.setText(importStatusEvent.getStatusMessage());
                }
            }
        });
    }
}
