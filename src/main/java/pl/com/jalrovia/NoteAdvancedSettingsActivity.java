/*
 * Screen for the detailed note-sync log: a switch turns logging on or off, stored through
 * NoteSettingsPersister, and a button packs the log directory into a password-protected zip and
 * offers it for sending by e-mail. Both actions first need storage permission; when it is missing
 * the request goes out, and onRequestPermissionsResult finishes the action that asked, told apart
 * by request code. PrepareZipTask does the packing off the main thread: it dumps the system log,
 * zips it with the notes database, deletes the log directory, then turns logging off and opens a
 * share chooser. The licence key feeds the zip password and is kept across recreation through the
 * saved state.
 */
package pl.com.jalrovia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class NoteAdvancedSettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * One-character strings made from chars, used as separators when writing the log file.
     */
    private static final String NEW_LINE = '\n' + "";
    private static final String TAB_SIGN = '\t' + "";
    /**
     * Request codes handed to requestPermissions; onRequestPermissionsResult uses them to decide
     * between switching logging on and starting the zip-and-share task.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;
    public static final int PICKER_REQUEST_STORAGE_SHARE_PERMISSION = 12350;
    /**
     * May be null; read in onCreate and used only by preparePass as part of the zip password.
     */
    private String licenceKey;
    public static final String LICENCE_KEY = "LICENCE_KEY";
    /**
     * Fallback zip password for when neither the package name nor the licence key yields any text.
     */
    public static final String DEFAULT_PASS = "36ac048c-9c3f-4511-9b58-88677efe0639";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_advanced_settings);
        // The switch is set before its listener is attached, so showing the stored value does not
        // run onCheckedChanged and its permission request.
        boolean detailedSyncLog = NoteSettingsPersister.getDetailedNotesSyncLog(this);
        ((Switch) findViewById(R.id.note_advanced_log_switch)).setChecked(detailedSyncLog);
        ((Switch) findViewById(R.id.note_advanced_log_switch)).setOnCheckedChangeListener(this);
        ((Button) findViewById(R.id.note_advanced_log_share)).setOnClickListener(this);

        // On first start the key comes from the launching intent; after recreation it comes from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            licenceKey = getIntent().getStringExtra(LICENCE_KEY);
        } else {
            licenceKey = savedInstanceState.getString(LICENCE_KEY, null);
        }
    }

    /**
     * Returns true only when both read and write storage are granted, and always on API levels
     * below 23. Otherwise it sends the system request with pickerCode and returns false; the
     * answer arrives later in onRequestPermissionsResult, so callers just stop.
     */
    public boolean isStoragePermissionGranted(Integer pickerCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, pickerCode);
                return false;
            }
        } else {
            return true; //permission is automatically granted on sdk<23 upon installation
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Checks the current grant state rather than grantResults, and does nothing if either
        // permission is still denied, which leaves the switch off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            // Checking the switch fires onCheckedChanged, which now passes the permission check
            // and persists the enabled setting. Any other request code starts the zip task, as the
            // share button would have.
            if (requestCode == PICKER_REQUEST_STORAGE_PERMISSION) {
                ((Switch) findViewById(R.id.note_advanced_log_switch)).setChecked(true);
            } else {
                new PrepareZipTask().execute(XlogInitialisator.prepareLogDir());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LICENCE_KEY, licenceKey);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without permission the request is sent and the switch is forced back off. The listener
        // is detached around setChecked so this change does not re-enter this method and request
        // permission a second time.
        if (!isStoragePermissionGranted(PICKER_REQUEST_STORAGE_PERMISSION)) {
            ((Switch) findViewById(R.id.note_advanced_log_switch)).setOnCheckedChangeListener(null);
            ((Switch) findViewById(R.id.note_advanced_log_switch)).setChecked(false);
            ((Switch) findViewById(R.id.note_advanced_log_switch)).setOnCheckedChangeListener(this);
            NoteSettingsPersister.setDetailedNotesSyncLog(this, false);
            return;
        }
        // Turning logging off also deletes the log directory with its content, removing the
        // collected logs.
        NoteSettingsPersister.setDetailedNotesSyncLog(this, isChecked);
        if (!isChecked) {
            if ((XlogInitialisator.prepareLogDir().exists())) FileHelper.deleteDirectoryWithContent(XlogInitialisator.prepareLogDir());
        }
    }

    @Override
    public void onClick(View v) {
        if (isStoragePermissionGranted(PICKER_REQUEST_STORAGE_SHARE_PERMISSION)) {
            new PrepareZipTask().execute(XlogInitialisator.prepareLogDir());
        }
    }

    /**
     * Builds an AES-256 encrypted, maximum-deflate zip in the parent of logDir, named syncLog_
     * plus the current time to the second. It takes only regular files directly inside logDir, not
     * subdirectories, plus notatki.sqlite and its journal from the parent when they exist. Returns
     * the zip file, or null on a ZipException.
     */
    private File zipWholeDir(File logDir) {
        ZipFile zippedLogDir;
        ZipParameters zipParameters = null;
        try {
            zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.MAXIMUM);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            File[] files = logDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
            List<File> filesToZip = new ArrayList<>(Arrays.asList(files));
            File db = new File(logDir.getParentFile(), "notatki.sqlite");
            File dbJournal = new File(logDir.getParentFile(), "notatki.sqlite-journal");
            if (db.exists()) filesToZip.add(db);
            if (dbJournal.exists()) filesToZip.add(dbJournal);
            File zipFile = new File(logDir.getParentFile(), "syncLog_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date()) + ".zip");
            // The password comes from preparePass, so opening the archive needs the same package
            // name and licence key it was built from.
            zippedLogDir = new ZipFile(zipFile, preparePass().toCharArray());
            zippedLogDir.addFiles(filesToZip, zipParameters);
            return zipFile;
        } catch (ZipException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the password from the lower-cased, trimmed package name reversed, then "-_-" and the
     * lower-cased, trimmed licence key, each part added only when non-empty. Example: package a.bc
     * with licence " Key1 " gives cb.a-_-key1; without a package name it is -_-key1. DEFAULT_PASS
     * is returned when both are empty or anything throws.
     */
    private String preparePass() {
        try {
            String packName = "";
            String packageName = "";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                packageName = packageInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (StringUtils.isNullOrEmpty(packageName) && StringUtils.isNullOrEmpty(licenceKey)) return DEFAULT_PASS;

            if (!StringUtils.isNullOrEmpty(packageName)) {
                StringBuilder packageNameBuilder = new StringBuilder(packageName.toLowerCase().trim());
                packName += packageNameBuilder.reverse().toString();
            }
            if (!StringUtils.isNullOrEmpty(licenceKey)) {
                packName += "-_-";
                packName += licenceKey.toLowerCase().trim();
            }
            // A result that is only whitespace falls through to DEFAULT_PASS.
            if (packName.trim().length() > 0) return packName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DEFAULT_PASS;
    }


    /**
     * Writes logcat_ plus the current time to the second as a .log file into logPathToSave. It
     * holds a tab and the current date, app info, device info, then every line of "logcat -d",
     * which dumps the current log buffer and exits. An IOException is printed and may leave the
     * file partial; the writer is closed in finally either way.
     */
    private void dropGeneralLogToFile(File logPathToSave) {
        File logToFile = new File(logPathToSave, "logcat_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date()) + ".log");
        if (logToFile.exists()) logToFile.delete();
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(logToFile);
            try {
                fileWriter.write(TAB_SIGN);
                fileWriter.write("Date: ");
                fileWriter.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
                fileWriter.write(NEW_LINE);
                fileWriter.write(DeviceInfoHelper.prepareAppInfo(this));
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);
                fileWriter.write(DeviceInfoHelper.prepareDeviceInfo(this));
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);
                fileWriter.write(NEW_LINE);
                fileWriter.write("Recent Log");
                fileWriter.write(NEW_LINE);
                Process logProcess = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logProcess.getInputStream()));
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    fileWriter.write(line);
                    fileWriter.write(NEW_LINE);
                }
            } finally {
                fileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, around doInBackground, which runs on
     * a worker thread.
     */
    private class PrepareZipTask extends AsyncTask<File, Void, File> {
        @Override
        protected void onPreExecute() {
            ProgressInfoDialogFragment.showDialog(NoteAdvancedSettingsActivity.this, getString(R.string.notes_advanced_settings_share_log_prepare));
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(File... params) {
            // Order matters: the system log must be in the directory before zipping, and the
            // directory is deleted only afterwards. The zip lives in the parent directory, so it
            // survives the delete.
            dropGeneralLogToFile(params[0]);
            File zipFile = zipWholeDir(params[0]);
            FileHelper.deleteDirectoryWithContent(params[0]);
            return zipFile;
        }

        @Override
        protected void onPostExecute(File zipFile) {
            ((Switch) findViewById(R.id.note_advanced_log_switch)).setChecked(false);
            NoteSettingsPersister.setDetailedNotesSyncLog(NoteAdvancedSettingsActivity.this, false);
            ProgressInfoDialogFragment.hideDialog(NoteAdvancedSettingsActivity.this);
            // A null result means zipping failed; a missing file is treated the same way, and both
            // end in the error toast.
            if (zipFile != null && zipFile.exists()) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{getString(R.string.report_email_address)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, zipFile.getName());
                // The zip is passed as a content URI from the FileProvider registered under the
                // package name plus ".provider", so the receiving app can read it.
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(NoteAdvancedSettingsActivity.this,
                                getPackageName() + ".provider", zipFile));
                // Installs a VM policy built with no options, replacing the active one, before the
                // chooser starts.
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.notes_advanced_settings_share_log)));
            } else {
                Toast.makeText(NoteAdvancedSettingsActivity.this, R.string.notes_advanced_settings_log_prepare_error,
                        Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(zipFile);
        }
    }
}
