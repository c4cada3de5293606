/*
 * Exports chosen vector layers as shape files into a cache folder, optionally copies the
 * multimedia files their rows reference, and packs everything into a timestamped zip that is then
 * offered through a share picker. export shows the progress dialog and starts exportTask. The task
 * writes the files in the background, reports per-layer percentages, and on success hands the file
 * list to ZipPackerTask. ZipPackerTask reports back through the ZipPackerFeedback callbacks, which
 * update and finally dismiss the dialog. tempDir, layerNames and progressDialog are shared between
 * these stages.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.zip.ZipPackerFeedback;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.commons.zip.ZipPackerTask;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ExportMeasurement implements ZipPackerFeedback {
    private static final String TAG = "ExportMeasurement";

    private File tempDir;
    protected final Context context;
    private File mediaDir;
    /**
     * Read once when the object is created and passed to every createShapeFiles call.
     */
    private final String encoding = AppProperties.getInstance().getMeasurementCharset();
    private boolean attachMultimedia = true;
    private List<String> layerNames;
    private ExportProgressDialog progressDialog;

    private static final String ZIP_NAME = "pomiary-";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";

    /**
     * A single task instance per object. An AsyncTask can be executed only once, so export may be
     * called only once on each ExportMeasurement.
     */
    private AsyncTask<String, Integer, Boolean> exportTask = new AsyncTask<String, Integer, Boolean>() {

        @Override
        protected void onPreExecute() {
            // Progress starts at 0 percent.
            progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_layer), 0));
            super.onPreExecute();
        }

        // Builds the field widths the DBF writer needs for one layer. String fields with a
        // positive length, all multimedia fields and date fields are kept; other types and
        // zero-length strings get no entry.
        private AttributeMaxLength[] getAttributeMaxLengths(MetaDatabaseHelper dbHelper, String layerName) throws java.sql.SQLException {
            List<LayerVectorAttribute> layerAttributes = QueryHelper.getAttributesForVectorLayer(dbHelper, layerName);
            List<LayerVectorAttribute> filteredLayerAttributes = new ArrayList<LayerVectorAttribute>();
            for (LayerVectorAttribute layerAttribute : layerAttributes) {
                LayerVectorAttributeType attrType = layerAttribute.getTypeEnum();
                if (
                        (attrType.equals(LayerVectorAttributeType.STRING) && layerAttribute.getLength() > 0)  //string fields
                                ||
                                attrType.isMultimedia //multimedia fields
                                ||
                                (attrType.equals(LayerVectorAttributeType.DATE)) //date fields
                        ) {
                    filteredLayerAttributes.add(layerAttribute);
                }
            }

            //convert list to array
            int size = filteredLayerAttributes.size();
            AttributeMaxLength[] attributeMaxLengths = new AttributeMaxLength[size];
            for (int i = 0; i < size; i++) {
                LayerVectorAttribute layerAttribute = filteredLayerAttributes.get(i);
                char dbfType = LayerVectorAttributeType.getDbfType(layerAttribute.getTypeEnum());
                if (layerAttribute.getTypeEnum().isMultimedia) {
                    // Multimedia values hold a ;-separated list of file names, so they get a fixed
                    // width of 254 instead of the stored length.
                    attributeMaxLengths[i] = new AttributeMaxLength(layerAttribute.getColumnName(), 254, dbfType);
                } else {
                    attributeMaxLengths[i] = new AttributeMaxLength(layerAttribute.getColumnName(), layerAttribute.getLength(), dbfType);
                }
            }

            return attributeMaxLengths;
        }

        @Override
        protected Boolean doInBackground(String... layerNames) {
            // temp dir
            tempDir = ExportMeasurement.this.context.getExternalCacheDir();
            if (tempDir == null) {
                tempDir = ExportMeasurement.this.context.getCacheDir();
            }
            tempDir = new File(tempDir, "temp");
            tempDir = new File(tempDir, "shapes");


            if (tempDir.exists()) {
                File[] files = tempDir.listFiles();
                for (File file : files) {
                    // Leftovers from earlier exports are removed, but zips starting with ZIP_NAME
                    // are kept. Those are the packages produced by onPostExecute.
                    if (!file.getName().startsWith(ZIP_NAME)) file.delete();
                }
            } else {
                tempDir.mkdirs();
            }

            // The copy folder is named after mediaDir. It is wiped first so media from an earlier
            // export are not zipped again, and it is recreated only when some row actually lists
            // files.
            File mediaCopyDir = new File(tempDir, mediaDir.getName());
            if (mediaCopyDir.exists()) {
                FileHelper.deleteDirectoryWithContent(mediaCopyDir);
            }
            // An empty layer list counts as failure, so the user sees the export-failed toast.
            if (layerNames.length == 0) {
                return false;
            } else {
                // Paired with releaseHelper in the finally block, so the helper is released on
                // every return path, including the early returns inside the loop.
                MetaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
                try {
                    for (int i = 0, n = layerNames.length; i < n; i++) {
                        String layerName = layerNames[i];

                        //android DBF relies on attribute max length,
                        //therefore we need to get this values from DB first
                        AttributeMaxLength[] attributeMaxLengths = getAttributeMaxLengths(dbHelper, layerName);
                        // One failing layer aborts the export, and the remaining layers are
                        // skipped.
                        if (!AMLDatabase.getInstance().createShapeFiles(layerName, encoding, tempDir, attributeMaxLengths)) {
                            return false;
                        }

                        //copy attached multimedia to the media dir
                        if (attachMultimedia) {
                            List<AttributeTableItem> attributeTableItems;
                            try {
                                attributeTableItems = AMLDatabase.getInstance().getAttributeTableItems(dbHelper, layerName, null, 0, null, false);
                            } catch (dorvoza.Exception e) {
                                e.printStackTrace();
                                return false;
                            }

                            if (attributeTableItems != null && attributeTableItems.size() > 0) {
                                //get multimedia item indices
                                AttributeTableItem tmpATI = attributeTableItems.get(0);
                                List<LayerVectorAttributeType> types = tmpATI.getTypes();
                                ArrayList<Integer> multimediaItemIndices = new ArrayList<Integer>();
                                for (int j = 0; j < types.size(); j++) {
                                    LayerVectorAttributeType type = types.get(j);
                                    if (type.equals(LayerVectorAttributeType.PHOTO) ||
                                            type.equals(LayerVectorAttributeType.MOVIE) ||
                                            type.equals(LayerVectorAttributeType.RECORD)) {
                                        multimediaItemIndices.add(j);
                                    }
                                }

                                for (AttributeTableItem attTableItem : attributeTableItems) {
                                    List<?> itemValues = attTableItem.getValues();
                                    for (int itemIndex : multimediaItemIndices) {
                                        // One value can name several files separated by ';'.
                                        ArrayList<String> multimediaFilePaths = StringUtils.splitStringByChar((String) itemValues.get(itemIndex), ';');
                                        if (multimediaFilePaths.size() > 0) {
                                            //check if we already copied any file
                                            if (!mediaCopyDir.exists()) {
                                                mediaCopyDir.mkdirs();
                                            }
                                        }

                                        for (String multimediaFilePath : multimediaFilePaths) {
                                            try {
                                                // File paths are relative to mediaDir and keep the
                                                // same relative path inside the copy folder. A
                                                // missing file is only logged, and a failed copy
                                                // does not stop the export.
                                                File scrFile = new File(mediaDir, multimediaFilePath);
                                                if (scrFile.exists()) {
                                                    FileHelper.copy(scrFile, new File(mediaCopyDir, multimediaFilePath));
                                                } else {
                                                    Log.w(TAG, "File " + scrFile.getName() + " doesnt exist!");
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Layers without rows show a warning toast through the second
                                // value, a string resource id.
                                publishProgress(100 * (i + 1) / n, R.string.measurement_export_no_multimedia_warning);
                            }
                        }
                        // Integer percentage of layers done. For example, with n = 3 and i = 0
                        // this gives 33, and the last layer always gives 100.
                        publishProgress(100 * (i + 1) / n);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    OpenHelperManager.releaseHelper();
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                ZipPackerTask task = new ZipPackerTask(ExportMeasurement.this);
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
                Date date = new Date();

                String zipName = ZIP_NAME + formatter.format(date) + ZIP_EXTENSION;

                List<File> filesToZip = new ArrayList<File>();
                List<File> pathsInZip = new ArrayList<File>();
                // Collects every file whose name without extension equals the layer name, such as
                // roads.shp and roads.dbf for layer "roads", and stores it at the zip root.
                for (String layerName : layerNames) {
                    File[] files = tempDir.listFiles();
                    for (File file : files) {
                        String fileName = FilenameUtils.getBaseName(file.getName());
                        if (layerName.equals(fileName)) {
                            filesToZip.add(new File(tempDir, file.getName()));
                            pathsInZip.add(new File(file.getName()));
                        }
                    }
                }

                // Media copies go into the zip under a folder named after mediaDir.
                File fullMediaDir = new File(tempDir, mediaDir.getName());

                if (fullMediaDir.exists()) {
                    File[] files = fullMediaDir.listFiles();
                    for (File file : files) {
                        filesToZip.add(file);
                        pathsInZip.add(new File(mediaDir.getName(), file.getName()));
                    }
                }

                // The zip is written into tempDir as pomiary-yyyy-MM-dd_HH.mm.ss.zip, and its
                // prefix protects it from the cleanup in doInBackground.
                task.start(filesToZip, pathsInZip, new File(tempDir, zipName).getPath(), true);
            } else {
                Toast.makeText(context, R.string.measurement_export_progress_export_failed, Toast.LENGTH_LONG).show();
                // On this path no zipping starts, so the dialog is closed here. On success it is
                // closed in onZipPackerFinish.
                dismissProgressDialog();
            }

            super.onPostExecute(success);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            // A second value is a string resource id to show as a toast.
            if (values.length == 2) Toast.makeText(context, values[1], Toast.LENGTH_SHORT).show();
            progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_layer), values[0]));
            super.onProgressUpdate(values);
        }


    };

    public ExportMeasurement(Context context, File mediaDir) {
        this.context = context;
        this.mediaDir = mediaDir;
        this.progressDialog = new ExportProgressDialog();
    }

    /**
     * layerNames is also kept in the field because onPostExecute needs it to pick files for the
     * zip. The context must be an AppCompatActivity.
     */
    public void export(List<String> layerNames, boolean attachMultimedia) {
        this.attachMultimedia = attachMultimedia;
        this.layerNames = layerNames;
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        // The dialog is shown before the task runs. Its view may not exist yet when onPreExecute
        // sets the message, and setMessage then ignores the call.
        progressDialog.show(fm, "progress DIALOG");
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, layerNames.toArray(new String[layerNames.size()]));
    }

    @Override
    public void onZipPackerProgressChange(int i) {
        // Receives the zipping percentage from ZipPackerTask.
        progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_zipping), i));
    }

    @Override
    public void onZipPackerFinish(ZipPackerResult zipPackerResult, String zipFilePath) {
        if (ZipPackerResult.SUCCESS.equals(zipPackerResult)) {
            showIntentPickerDialog(zipFilePath);
        } else if (ZipPackerResult.FAILED.equals(zipPackerResult)) {
            Toast.makeText(context, R.string.measurement_export_progress_zipping_failed, Toast.LENGTH_LONG).show();
        }
        // The dialog is closed for every result, but only SUCCESS and FAILED give the user
        // feedback.
        dismissProgressDialog();
    }

    private void showIntentPickerDialog(String args) {
        ShareIntentPicker newFragment = new ShareIntentPicker();
        Bundle bundle = new Bundle();

        // The picker reads the zip file path from this key.
        bundle.putString("fileUriKey", args);

        newFragment.setArguments(bundle);
        FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // Any earlier picker with the same tag is removed first, so only one is ever attached.
        Fragment prev = manager.findFragmentByTag("intent_picker_dialog_fragment");
        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.add(newFragment, "intent_picker_dialog_fragment");

        transaction.commit();
    }

    protected void dismissProgressDialog() {
        // Dismisses only a visible dialog, then drops the reference so a second call does nothing.
        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
