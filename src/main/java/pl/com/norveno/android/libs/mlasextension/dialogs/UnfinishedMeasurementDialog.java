/*
 * Asks whether to restore an interrupted survey whose state is kept in the SurveyToolXmlFileBackup
 * file. Restore broadcasts a measurement start that carries the backup file's path. Declining
 * loads the backup, removes the referenced geometry record if its geometry is still null in
 * AMLDatabase, deletes the file and clears the survey notification. A boolean argument decides
 * whether the tool is started again after declining. The dialog cannot be cancelled, so one of the
 * two buttons must be chosen.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.XmlFileBackupContent;
import pl.com.norveno.android.mapview.MapComponent;

public class UnfinishedMeasurementDialog extends AppCompatDialogFragment {

    public static final String TAG = "UnfinishedMeasurementDialog";

    // Boolean starting survey tool after deleting unsaved file
    public static final String DELETE_FILE_AND_START_TOOL = "deleteFileStartTool";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Default used when the argument is absent: declining does not start the tool again.
        boolean doStart = false;
        final Bundle arguments = getArguments();

        ClickListener clickListener;
        // The flag is read only when the key is present. For example, an argument of true makes
        // "No" start a new measurement after the cleanup.
        if ((arguments != null) && arguments.containsKey(DELETE_FILE_AND_START_TOOL)) {
            boolean doTool = arguments.getBoolean(DELETE_FILE_AND_START_TOOL);
            clickListener = new ClickListener(doTool);

        }
         else {
            clickListener = new ClickListener(doStart);
        }

        // A single listener serves both buttons and tells them apart by which.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unfinished_measurement_title)
                .setMessage(R.string.unfinished_measurement_description)
                .setPositiveButton(R.string.restore, clickListener)
                .setNegativeButton(R.string.no, clickListener);

        Dialog dialog = builder.create();
        // Both the back button and outside taps are blocked.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private class ClickListener implements DialogInterface.OnClickListener {
        /**
         * Fixed when the listener is made; read only on the negative path.
         */
        public final boolean startTool;

        public ClickListener(boolean startTool) {
            this.startTool = startTool;

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Restore leaves the backup file in place and passes its path under "backupFilePath"
            // to the receiver of the start broadcast.
            if (Dialog.BUTTON_POSITIVE == which) {
                File backupFile = SurveyToolXmlFileBackup.getBackupFile();
                Intent intent = new Intent("mapView:startLayerMeasurement");
                intent.putExtra("backupFilePath", backupFile.getAbsolutePath());
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                // With no backup there is nothing to discard, so the method returns without
                // starting the tool, even when startTool is true.
                if (!SurveyToolXmlFileBackup.backupFileExists()) {
                    return;
                }
                SurveyToolXmlFileBackup surveyToolXmlFileBackup = new SurveyToolXmlFileBackup();
                // If loading returns null, the database is not touched, but the file is still
                // deleted below.
                XmlFileBackupContent xmlFileBackupContent = surveyToolXmlFileBackup.loadFromFile();
                if (xmlFileBackupContent != null) {
                    // The record is removed only if its geometry is still null, so a feature that
                    // already has geometry is kept.
                    boolean geometryIsNull = AMLDatabase.getInstance().checkIfGeometryIsNull(xmlFileBackupContent.getLayer(), xmlFileBackupContent.getGuid());
                    if (geometryIsNull) {
                        AMLDatabase.getInstance().removeMeasuredGeometry(xmlFileBackupContent.getLayer(), xmlFileBackupContent.getGuid());
                    }
                }
                // Existence is checked again before the file is deleted.
                if (SurveyToolXmlFileBackup.backupFileExists()) {
                    SurveyToolXmlFileBackup.deleteBackupFile();
                }
                NotificationHelper.deleteNotification(getContext(), NotificationChannels.SURVEY_CHANNEL);
                // This is the same broadcast as restore, but it has no backupFilePath extra.
                if (startTool) {
                    Intent intent = new Intent("mapView:startLayerMeasurement");
                    MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
                }
            }
        }
    }
}
