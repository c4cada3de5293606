/*
 * Starts ExportMeasurementService for the file path tag passed in the intent and waits for its
 * result on a local broadcast. On SUCCESS or FAILED it shows a toast and finishes. The receiver
 * exists only once an export has started; it is unregistered in onPause and registered again in
 * onResume, and receiverRegistered tracks which is current.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dataexport.ExportMeasurementService;
import pl.com.norveno.android.libs.mlasextension.dataexport.MeasurementExportResult;

public class ExportMeasurementActivity extends Activity {

    private ExportResultReceiver exportReceiver;
    private boolean receiverRegistered;
    private TextView statusText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager, so the strings and toasts use the
        // resources it returns.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_measurement);

        statusText = findViewById(R.id.export_measurement_status_msg);

        // Without a tag, no export starts and no receiver is created, so the pause and resume
        // handlers do nothing.
        String filepathTag = getIntent().getStringExtra("filePathTag");

        if (!StringUtils.isNullOrEmpty(filepathTag)) {
            startExport(filepathTag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag prevents a second registration: startExport already registers during onCreate,
        // so the first onResume finds receiverRegistered true.
        if (exportReceiver != null && !receiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(exportReceiver, new IntentFilter("broadcastExportKey"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        // The receiver is unregistered here and registered again on resume.
        if (exportReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exportReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * The receiver is registered before the service starts, so a quickly sent result broadcast is
     * not missed.
     */
    private void startExport(String filePathTag) {
        statusText.setText(getString(R.string.server_synchronization_sync_in_progress));

        exportReceiver = new ExportResultReceiver();
        IntentFilter filterSYNCEDKey = new IntentFilter("broadcastExportKey");
        LocalBroadcastManager.getInstance(this).registerReceiver(exportReceiver, filterSYNCEDKey);
        receiverRegistered = true;

        Intent intent = new Intent(this, ExportMeasurementService.class);
        intent.putExtra("filePathTag", filePathTag);
        startService(intent);
    }

    private class ExportResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if(intent != null) {
                // Only SUCCESS and FAILED close the screen; any other result value leaves it open
                // with the in-progress text.
                if (intent.getSerializableExtra("resultStateKey").equals(MeasurementExportResult.SUCCESS)){
                    Toast.makeText(ExportMeasurementActivity.this, R.string.server_synchronization_sync_success, Toast.LENGTH_LONG).show();
                    finish();
                } else if (intent.getSerializableExtra("resultStateKey").equals(MeasurementExportResult.FAILED)) {
                    Toast.makeText(ExportMeasurementActivity.this, R.string.server_synchronization_sync_failed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }
}
