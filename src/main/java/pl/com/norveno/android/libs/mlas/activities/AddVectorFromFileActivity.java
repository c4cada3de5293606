/*
 * Imports a vector file (a shapefile, a DXF, or a zip package holding them) as a map layer. The
 * user picks the file, EPSG code, encoding and layer name, and the choices are sent in an intent
 * to VectorAndRasterImporterService. Progress and the result come back as local broadcasts. A zip
 * is first checked for size and free space, then extracted by an UnzipTask into a folder in the
 * external cache. The extracted contents then decide whether the form is shown or the import
 * starts on its own from XML definitions next to the shapefiles. Picks and flags survive
 * recreation through the saved-state bundle, and a running unzip task survives as the retained
 * non-configuration object. Leaving deletes the extraction folder and any picked file that lies in
 * the cache.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import dorvoza.VectorDatabase;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.dataimport.ShpFileFilter;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AllSupportedEPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.LayerVectorParser;
import pl.com.norveno.android.services.UnzipTask;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

/**
 * Besides being called by the pickers and the unzip task, onEPSGPicked, onEncodingPicked and
 * onFilePicked are also called from inside the activity to apply restored, default or XML-derived
 * values to the form.
 */
public class AddVectorFromFileActivity extends TaxusCompatOrmLiteActivity implements View.OnClickListener, BaseEPSGPickerDialog.OnEPSGPickedHandler, EncodingPickerDialog.OnEncodingPickedHandler,
        UnzipTask.UnzipTaskFeedback {
    /**
     * Shows the absolute path of the picked file.
     */
    TextView file_name;
    private static final String TAG = AddVectorFromFileActivity.class.getSimpleName();
    /**
     * Keys of the saved-state bundle; IGNORE_XML_DEFINITION, IS_EDITABLE_PARAM and IS_READ_ONLY
     * are also read as intent extras, and SELECTED_FILE_NAME only as an intent extra.
     */
    private static final String SELECTED_EPSG_PARAM = "selectedEpsg";
    private static final String SELECTED_ENCODING = "selectedEncoding";
    private static final String SELECTED_FILE_PARAM = "selectedFile";
    private static final String IS_DURING_IMPORT_PARAM = "isDuringImport";
    private static final String SELECTED_FILE_NAME = "selected_File_Name";
    private static final String IMPORTING_MSG_PARAM = "importingMsg";
    private static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";
    private static final String AGREED_FOR_SURVEY_TRANSFORMATION_PARAM = "agreedForSurveyTransformation";
    /**
     * Compared without a dot, so getDxfFilter accepts any path whose last letters are "dxf".
     */
    private static final String DXF_FILE_EXT = "dxf";
    private static final String SHP_FILE_EXT = "shp";
    /**
     * Appended to a shapefile's name without its extension to find the XML structure file beside
     * it, so roads.shp pairs with roads.xml.
     */
    private static final String STRUCTURE_EXTENTION = ".xml";
    public final static String IS_EDITABLE_PARAM = "isEditable";
    public final static String IS_READ_ONLY = "isReadOnly";
    /**
     * 150 * 1024 * 1024 = 157,286,400 bytes, checked against the length of the picked file itself,
     * not against a zip's uncompressed contents.
     */
    private static final long MAX_FILE_SIZE = 150 * 1024 * 1024; // 150 MB

    /**
     * True from the start of the import until a finished or failed broadcast arrives; it is saved
     * so a recreated activity shows the spinner again and does not start a new extraction.
     */
    private boolean isDuringImport;
    private ImportStatusReceiver statusReceiver;

    private DropDownInstantAutoComplete selectEpsg;
    private DropDownInstantAutoComplete selectEncoding;
    /**
     * Null means no EPSG chosen, which fails both validators.
     */
    private Integer selectedEpsg;
    private String selectedEncoding;

    private View import_vector;
    private ClearableEditText layerNameInput;
    private File selectedFile;

    private View spinnerView;
    private View inputFormView;
    private TextView vectorImportMsg;
    private boolean ignoreXmlDefinition;
    private boolean isEditable;
    private boolean isReadOnly;
    /**
     * Set once the user accepts the transformation dialog; after that checkEpsgOfSurvey always
     * passes.
     */
    private boolean agreedForSurveyTransformation = false;
    /**
     * Non-null only while extraction runs; unzipFinished clears it, and
     * onRetainCustomNonConfigurationInstance hands it to the next instance.
     */
    private UnzipTask unzipTask = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with locale-updated resources so every string lookup in this
        // activity follows the app language.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vector_file);

        // The Up arrow is routed through onOptionsItemSelected to onBackPressed, so it runs the
        // same cache cleanup as the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spinnerView = findViewById(R.id.vector_file_input_spinner);
        inputFormView = findViewById(R.id.vector_file_input_form);

        layerNameInput = findViewById(R.id.vector_layer_name);
        // Only clears the error once the name is non-empty; validate sets it again on the next
        // import attempt.
        layerNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                if (!layerNameInput.getText().toString().isEmpty()) {
                    layerNameInput.setError(null);
                }
            }
        });

        selectEpsg = findViewById(R.id.selectEpsg);

        selectEpsg.setOnClickListener(this);
        selectEncoding = findViewById(R.id.selectEncoding);
        selectEncoding.setOnClickListener(this);

        vectorImportMsg = findViewById(R.id.import_vector_msg);

        import_vector = findViewById(R.id.import_vector);
        import_vector.setOnClickListener(this);

        file_name = findViewById(R.id.file_name);

        // Restore order matters: flags come first because onFilePicked reads isEditable, then the
        // file, and only then the saved EPSG and encoding, so they override anything onFilePicked
        // took from an XML file.
        if (savedInstanceState != null) {
            ignoreXmlDefinition = savedInstanceState.getBoolean(IGNORE_XML_DEFINITION);
            isEditable = savedInstanceState.getBoolean(IS_EDITABLE_PARAM);
            isReadOnly = savedInstanceState.getBoolean(IS_READ_ONLY);
            agreedForSurveyTransformation = savedInstanceState.getBoolean(AGREED_FOR_SURVEY_TRANSFORMATION_PARAM);
            if (savedInstanceState.getBoolean(IS_DURING_IMPORT_PARAM)) {
                isDuringImport = true;
                String msg = savedInstanceState.getString(IMPORTING_MSG_PARAM);
                // Reuses the saved progress text so the user sees the last message rather than a
                // blank spinner.
                showImportingFrame(msg);

            }
            selectedFile = (File) savedInstanceState.getSerializable(SELECTED_FILE_PARAM);
            if (selectedFile != null) {
                onFilePicked(selectedFile);
            }

            // -1 marks that no EPSG was saved
            int selectedEpsgInt = savedInstanceState.getInt(SELECTED_EPSG_PARAM, -1);
            if (-1 != selectedEpsgInt) {
                onEPSGPicked(selectedEpsgInt);
            } else {
                selectedEpsg = null;
            }
            selectedEncoding = savedInstanceState.getString(SELECTED_ENCODING);
            if (selectedEncoding != null) {
                onEncodingPicked(selectedEncoding);
            }

        } else {
            // setDefaultFormInputs runs before onFilePicked so values read from a shapefile's XML
            // replace the remembered defaults.
            Bundle extras = getIntent().getExtras();
            ignoreXmlDefinition = getIntent().getBooleanExtra(IGNORE_XML_DEFINITION, false);
            isEditable = getIntent().getBooleanExtra(IS_EDITABLE_PARAM, false);
            isReadOnly = getIntent().getBooleanExtra(IS_READ_ONLY, false);
            setDefaultFormInputs();
            if (extras != null && extras.containsKey(SELECTED_FILE_NAME)) {
                onFilePicked(new File(extras.getString(SELECTED_FILE_NAME)));
            }
        }
        // isZipFile dereferences the file, so this title choice expects a file to be set whenever
        // isEditable is true.
        if (isEditable) {
            if (isZipFile(selectedFile))
                setTitle(R.string.measurements_title);
            else setTitle(R.string.measurement_title);
        } else {
            setTitle(R.string.vector_title);
        }
        // One receiver handles all three actions and tells them apart in onReceive; onDestroy
        // unregisters it.
        statusReceiver = new ImportStatusReceiver();
        IntentFilter filterSuccessful = new IntentFilter("importFinished");
        IntentFilter filterProgress = new IntentFilter("importProgressTag");
        IntentFilter filterTableAlreadyExists = new IntentFilter("tableAlreadyExists");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filterSuccessful);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filterProgress);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filterTableAlreadyExists);
        // A task retained over a configuration change is re-pointed at this instance, so progress
        // and completion callbacks reach the live views. Only a running task is retained.
        Object retainedTask = getLastCustomNonConfigurationInstance();
        if (retainedTask != null) {
            unzipTask = (UnzipTask) retainedTask;
            showImportingFrame(getString(R.string.unzipping_vector_file_percent, 0));
            unzipTask.updateFeedback(this);
        } else if (isZipFile(selectedFile) && !isDuringImport) {
            // Extraction starts only when no import is running and no task is running, so a
            // recreated activity does not unzip again over the folder a running task writes.
            startUnzip();
        }
    }

    /**
     * Shows the spinner at 0% and creates the task that extracts the zip into the shared
     * extraction folder, reporting back through unzipProgress and unzipFinished. If the zip fails
     * validation, the activity is cancelled and the cached source deleted.
     */
    private void startUnzip() {
        if (validateZip()) {
            File destination = getExtractDestination();
            showImportingFrame(getString(R.string.unzipping_vector_file_percent, 0));
            unzipTask = new UnzipTask(selectedFile, destination, this);
        } else {
            setResult(RESULT_CANCELED);
            finishAndCleanActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Deletes the extraction folder and the picked file only when FileHelper places them in
        // the app cache, so files elsewhere on the device are left alone.
        if (isZipFile(selectedFile)) {
            File unzippedDir = getExtractDestination();
            if (unzippedDir.exists() && FileHelper.isThisFileInCache(this, unzippedDir)) {
                if(unzippedDir.isDirectory()){
                    FileHelper.deleteDirectoryWithContent(unzippedDir);
                } else {
                    unzippedDir.delete();
                }
            }
        }
        if (selectedFile != null && FileHelper.isThisFileInCache(this, selectedFile)) {
            FileHelper.justDeleteItProperly(selectedFile);
        }
        super.onBackPressed();
    }

    /**
     * Each failing check shows its own toast and returns at once. The last check needs free space
     * of at least twice the uncompressed size: for 40 MB of contents, 80 MB free passes and 79 MB
     * fails.
     */
    private boolean validateZip() {
        if (selectedFile != null) {
            if (selectedFile.length() > MAX_FILE_SIZE) {
                Toast.makeText(this, R.string.vector_file_too_large, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (!FileHelper.isValidZipFile(selectedFile)) {
            Toast.makeText(this, R.string.zip_validation_invalid, Toast.LENGTH_LONG).show();
            return false;
        }
        Long uncompressedSize = FileHelper.getUncompressedSize(selectedFile);
        // A null size is treated like a corrupt archive.
        if (uncompressedSize == null) {
            Toast.makeText(this, R.string.zip_validation_invalid, Toast.LENGTH_LONG).show();
            return false;
        }
        if ((2 * uncompressedSize) > StorageHelper.getFreeSpace()) {
            Toast.makeText(this, R.string.zip_validation_insufficient_space, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Every caller rebuilds the same path from selectedFile, so all of them find the same folder
     * as long as the file is unchanged; a name like plots(1) becomes plots_1_.
     */
    private File getExtractDestination() {
        return new File(getExternalCacheDir(), FileHelper.getFileWithoutExtension(selectedFile.getName()).replace("(", "_").replace(")", "_"));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the running task, or null once extraction finished, so onCreate knows whether to
        // reattach.
        return unzipTask;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current message text is stored so the recreated spinner shows the same progress.
        if (isDuringImport) {
            outState.putBoolean(IS_DURING_IMPORT_PARAM, true);
            outState.putString(IMPORTING_MSG_PARAM, vectorImportMsg.getText().toString());
        }
        if (selectedFile != null) {
            outState.putSerializable(SELECTED_FILE_PARAM, selectedFile);
        }
        if (selectedEncoding != null) {
            outState.putString(SELECTED_ENCODING, selectedEncoding);
        }
        // Skipped when nothing was picked, so onCreate reads the -1 default and leaves the EPSG
        // unset.
        if (selectedEpsg != null) {
            outState.putInt(SELECTED_EPSG_PARAM, selectedEpsg);
        }
        outState.putBoolean(IGNORE_XML_DEFINITION, ignoreXmlDefinition);
        outState.putBoolean(IS_EDITABLE_PARAM, isEditable);
        outState.putBoolean(IS_READ_ONLY, isReadOnly);
        outState.putBoolean(AGREED_FOR_SURVEY_TRANSFORMATION_PARAM, agreedForSurveyTransformation);
        super.onSaveInstanceState(outState);
    }

    private boolean isZipFile(File selectedFile) {
        // Case-insensitive and without a dot, so both a.ZIP and a name merely ending in "zip"
        // count.
        return selectedFile.getAbsolutePath().toLowerCase().endsWith("zip");
    }

    /**
     * Block size times available blocks, widened to long first: 4096 bytes × 1,000,000 blocks =
     * 4,096,000,000, which would overflow an int.
     */
    private static long getBytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    private boolean enoughAvailableSpaceLeft() {
        // With no file there is nothing to measure; validate reports the missing file separately.
        if (selectedFile == null)
            return true;
        // we assume that maximum overhead of shp import size is 2 * size of imported file
        return selectedFile.length() * 2 < getBytesAvailable(new File(AppProperties.getInstance().getBaseFilePath()));
    }

    /**
     * Runs every check without returning early so all field errors appear at once. The result is
     * true only if each check passed, and a failed survey EPSG check also opens the transformation
     * dialog.
     */
    private boolean validate() {
        boolean result = true;

        if (selectedFile == null) {
            result = false;
        }

        if (selectedEpsg == null) {
            result = false;
            selectEpsg.setError(getString(R.string.dialog_pick_epsg));
        } else {
            selectEpsg.setError(null);
        }
        if (selectEncoding.getVisibility() == View.VISIBLE && selectedEncoding == null) {
            result = false;
            selectEncoding.setError(getString(R.string.dialog_pick_encoding));
        } else {
            selectEncoding.setError(null);
        }
        // An empty visible field gets the required-name error. Otherwise the text must consist of
        // letters, digits and underscores: roads_2 passes, roads-2 fails on the hyphen. This
        // pattern check also runs when the field is hidden.
        if (layerNameInput.getVisibility() == View.VISIBLE && layerNameInput.getText().length() == 0) {
            result = false;
            layerNameInput.setError(getString(R.string.layer_name_error));
        } else {
            if (!isValidName(layerNameInput.getText().toString())) {
                result = false;
                layerNameInput.setError(getString(R.string.invalid_layer_name_value));
            } else {
                layerNameInput.setError(null);
            }
        }
        // Requires file length × 2 to be below the free space at the app's base file path.
        if (!enoughAvailableSpaceLeft()) {
            Toast.makeText(this, R.string.not_enough_space_left, Toast.LENGTH_SHORT).show();
            result = false;
        }
        if (selectedFile != null) {
            if (selectedFile.length() > MAX_FILE_SIZE) {
                Toast.makeText(this, R.string.vector_file_too_large, Toast.LENGTH_SHORT).show();
                result = false;
            }
        }
        // The dialog's Transform button reruns proceedWithImport, which validates again with the
        // flag now set.
        if (!checkEpsgOfSurvey()) {
            result = false;
            askForTransformation();
        }
        return result;
    }

    /**
     * Used for zip packages, which validateZip already checked for size and space before
     * extraction, so only the EPSG, encoding and survey EPSG checks remain.
     */
    private boolean validateUnzippedPackage() {
        boolean result = true;
        if (selectedEpsg == null) {
            result = false;
            selectEpsg.setError(getString(R.string.dialog_pick_epsg));
        } else {
            selectEpsg.setError(null);
        }
        if (selectEncoding.getVisibility() == View.VISIBLE && selectedEncoding == null) {
            result = false;
            selectEncoding.setError(getString(R.string.dialog_pick_encoding));
        } else {
            selectEncoding.setError(null);
        }

        if (!checkEpsgOfSurvey()) {
            result = false;
            askForTransformation();
        }
        return result;
    }

    private boolean isValidName(String fileName) {
        // An empty string matches the starred pattern, so emptiness is rejected only by validate's
        // visible-field check.
        if (fileName.matches("^[a-zA-Z0-9_]*$")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Hides the form and disables the import button so a second import cannot be started while one
     * runs.
     */
    private void showImportingFrame(String msg) {
        vectorImportMsg.setText(msg);
        spinnerView.setVisibility(View.VISIBLE);
        inputFormView.setVisibility(View.GONE);
        import_vector.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.import_vector) {
            proceedWithImport();
        } else if (v.getId() == R.id.selectEpsg) {
            // Both pickers are shown under the tag "dialog"; the activity implements the matching
            // handler interfaces for their results.
            final AllSupportedEPSGPickerDialog epsgDialog = new AllSupportedEPSGPickerDialog();
            epsgDialog.show(getSupportFragmentManager(), "dialog");
        } else if (v.getId() == R.id.selectEncoding) {
            new EncodingPickerDialog().show(getSupportFragmentManager(), "dialog");
        }
    }

    private void proceedWithImport() {
        // Zip packages use the reduced validator.
        boolean validationPassed = isZipFile(selectedFile) ? validateUnzippedPackage() : validate();
        if (validationPassed) {
            // Set before the service starts so a save during the import keeps the spinner on
            // recreation.
            isDuringImport = true;
            hideSoftKeyboard();
            showImportingFrame(getString(R.string.importing_vector_file));
            startImport();
        }
    }

    /**
     * Only editable imports without the user's agreement are checked. For a zip, the EPSG gathered
     * from the package's XML files is used when present, otherwise the picked one, and it is
     * compared with the project EPSG. For example, project 2180 with picked 2176 returns false and
     * leads to the transformation dialog.
     */
    private boolean checkEpsgOfSurvey() {
        if (isZipFile(selectedFile)) {
            if (isEditable && !agreedForSurveyTransformation) {
                if (differentEpsg == null)
                    return AppProperties.getInstance().getProjectEpsg() == selectedEpsg;
                return AppProperties.getInstance().getProjectEpsg() == differentEpsg;
            }
            return true;
        } else if (isEditable && !agreedForSurveyTransformation) {
            return AppProperties.getInstance().getProjectEpsg() == selectedEpsg;
        }
        return true;
    }

    /**
     * Transform sets the agreement flag and retries the import; Cancel finishes and removes the
     * extracted and cached files.
     */
    private void askForTransformation() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.importing_survey_file_epsg_transformation_confirm)
                .setPositiveButton(R.string.transform, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agreedForSurveyTransformation = true;
                        proceedWithImport();
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndCleanActivity();
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is routed to onBackPressed so the cache cleanup runs.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The field is assigned at the end, also when the XML parse throws.
     */
    public void onFilePicked(File selectedFile) {
        // With a null argument no view changes and only the field is set to null.
        if (selectedFile != null) {
            // The encoding row is shown for every type except DXF.
            if (!DXF_FILE_EXT.equalsIgnoreCase(FilenameUtils.getExtension(selectedFile.getName()))) {
                findViewById(R.id.encoding_layout).setVisibility(View.VISIBLE);
            }

            layerNameInput.setVisibility(View.VISIBLE);
            // Prefills the layer name from the file name and puts the cursor after it.
            String onlyName = FileHelper.getFileWithoutExtension(selectedFile).getName();
            layerNameInput.setText(onlyName);
            layerNameInput.setSelection(onlyName.length());
            selectEpsg.setEnabled(true);
            file_name.setText(selectedFile.getAbsolutePath());
            ImageButton file_image = ((ImageButton) findViewById(R.id.file_image));
            //Check for vector  file type
            if (FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase("dxf")) {
                file_image.setBackgroundResource(R.drawable.file_icon_dxf);
            } else if (FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase("shp")) {
                file_image.setBackgroundResource(R.drawable.file_icon_shp);
                File xmlFile = new File(selectedFile.getParent(), onlyName + STRUCTURE_EXTENTION);
                // Only editable imports read the sidecar XML. If the parser recognises it, the
                // XML's name, CRS and the measurement charset are applied, and the EPSG and
                // encoding pickers are locked.
                if (isEditable) {
                    if (xmlFile.exists()) {
                        new LayerVectorParser();
                        try {
                            LayerVectorParser.parserLayersVectorsParameters(xmlFile, new LayerVector(), new ArrayList<>(), new ArrayList<>(), null, null);
                            // Parse results are read back through static getters, so they reflect
                            // the parse just made.
                            if (LayerVectorParser.isTaxusXMLFile()) {
                                layerNameInput.setText(LayerVectorParser.getVisibleName());
                                selectEpsg.setEnabled(false);
                                onEPSGPicked(LayerVectorParser.getCrs());
                                selectEncoding.setEnabled(false);
                                onEncodingPicked(AppProperties.getInstance().getMeasurementCharset());
                                // A recognised but invalid XML leaves the import button disabled;
                                // OK only dismisses the dialog.
                                if (!LayerVectorParser.isFileValid()) {
                                    import_vector.setEnabled(false);
                                    AlertDialog.Builder buider = new AlertDialog.Builder(this);
                                    buider.setTitle(getResources().getString(R.string.import_vector_file_invalid));
                                    buider.setMessage(getResources().getString(R.string.import_vector_config_file_invalid));
                                    buider.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = buider.create();
                                    dialog.show();
                                }
                            }
                        } catch (XmlPullParserException | IOException | NoSuchAlgorithmException e) {
                            Log.e(TAG, e.getMessage());
                            import_vector.setEnabled(false);
                            Toast.makeText(this, R.string.import_vector_config_file_invalid, Toast.LENGTH_LONG).show();
                        }
                    }

                }

            } else {
                // Any extension other than DXF or SHP gets the zip icon.
                file_image.setBackgroundResource(R.drawable.file_icon_zip);
            }
        }
        this.selectedFile = selectedFile;

    }

    /**
     * Sets RESULT_OK and finishes through runOnUiThread; finishing also deletes the extraction
     * folder and the cached source.
     */
    private void vectorImportFinished() {
        isDuringImport = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finishAndCleanActivity();
            }
        });

    }

    /**
     * Restores the form and re-enables the button so the user can change input and try again.
     */
    private void vectorImportFailed(final String msg) {
        isDuringImport = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spinnerView.setVisibility(View.GONE);
                inputFormView.setVisibility(View.VISIBLE);
                import_vector.setEnabled(true);
                // A null message falls back to the generic error string.
                String msgToDisplay = (msg == null) ? getString(R.string.add_vector_file_error) : msg;
                Toast.makeText(AddVectorFromFileActivity.this, msgToDisplay, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onEPSGPicked(int epsg) {
        // The label is the prefix, a space and the code, e.g. the prefix followed by " 2180".
        selectEpsg.setText(getString(R.string.current_epsg_prefix) + " " + epsg);
        selectedEpsg = epsg;
    }

    @Override
    public void onEncodingPicked(String encode) {
        selectEncoding.setText(encode);
        this.selectedEncoding = encode;
    }

    /**
     * Only hides the keyboard when some view holds focus, since a window token is needed.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = this.getCurrentFocus();
        if (focus != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Encoding falls back from the last choice to the measurement charset, and EPSG from the last
     * choice to the default_epsg resource. Each value found is stored back as the last choice and
     * applied, while a null or empty value is skipped.
     */
    private void setDefaultFormInputs() {
        String lastEncode = EncodingLastChoicePersister.getLastPickedEncodingCode(this);
        if (lastEncode == null) {
            lastEncode = AppProperties.getInstance().getMeasurementCharset();
        }
        if (!StringUtils.isNullOrEmpty(lastEncode)) {
            EncodingLastChoicePersister.setLastPickedCode(this, lastEncode);
            onEncodingPicked(lastEncode);
        }
        String lastEpsgCode = getLastPickedEPSGCode();
        if (lastEpsgCode == null) {
            lastEpsgCode = getString(R.string.default_epsg);
        }
        if (!StringUtils.isNullOrEmpty(lastEpsgCode)) {
            try {
                // A non-numeric code throws here, which logs a warning and leaves the EPSG unset.
                int lastEpsg = Integer.valueOf(lastEpsgCode);
                EPSGLastChoicePersister.setLastPickedCodeForAll(this, lastEpsgCode);
                onEPSGPicked(lastEpsg);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Default crs is wrong!");
            }
        }

    }

    /**
     * Protected so a subclass can take the remembered EPSG from elsewhere.
     */
    protected String getLastPickedEPSGCode() {
        return EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(this);
    }

    /**
     * Chooses the import type: a DXF in the extraction folder, a whole extracted folder as a
     * vector group for editable zips, or else a single shapefile. Every intent carries the layer
     * name, table name and EPSG.
     */
    private void startImport() {
        Intent intent = new Intent(this, VectorAndRasterImporterService.class);
        intent.putExtra("isSurveyReadOnly", isReadOnly);
        intent.putExtra(IGNORE_XML_DEFINITION, ignoreXmlDefinition);
        String visibleName = layerNameInput.getText().toString().replace("(", "_").replace(")", "_");
        // Decided by the extraction folder's contents, not by the picked file's extension.
        if (selectedFileIsDxf()) {
            File dxfDir = getExtractDestination();
            File[] dxfFiles = dxfDir.listFiles(getDxfFilter());
            intent.putExtra("importLayerType", "dxfVector");
            // DXF imports send no encoding or editable extras.
            intent.putExtra("fileName", dxfFiles[0].getAbsolutePath());
        } else {
            if (isZipFile(selectedFile) && isEditable) {
                intent.putExtra("importLayerType", "vectorGroup");
                intent.putExtra("fileName", getExtractDestination().getAbsolutePath());
            } else {
                intent.putExtra("importLayerType", "vector");
                String shapeFilePath = selectedFile.getAbsolutePath();
                if (isZipFile(selectedFile)) {
                    File unzipedDir = getExtractDestination();
                    // A case-sensitive suffix match; the first match is used, and unzipFinished
                    // lets a non-editable package through only when ShpFileFilter finds a single
                    // shapefile.
                    File[] shapeFiles = unzipedDir.listFiles(new FileFilter() {
                        public boolean accept(File file) {
                            if (file.getName().endsWith(SHP_FILE_EXT)) {
                                return true;
                            }
                            return false;
                        }
                    });
                    shapeFilePath = shapeFiles[0].getAbsolutePath();
                }
                intent.putExtra("fileName", shapeFilePath);
            }
            intent.putExtra("encoding", selectedEncoding);
            intent.putExtra("layerEditable", isEditable);
        }
        // The table name is derived from the same parenthesis-free name that is sent as layerName.
        String tableName = VectorDatabase.getNormalizedTableName(visibleName);
        intent.putExtra("layerName", visibleName);
        intent.putExtra("tableName", tableName);
        intent.putExtra("epsg", this.selectedEpsg);
        startService(intent);
    }

    /**
     * listFiles returns null for a missing folder, so a file that was never extracted gives false.
     */
    private boolean selectedFileIsDxf() {
        if (selectedFile == null) {
            return false;
        }
        File dxfDir = getExtractDestination();
        File[] dxfFiles = dxfDir.listFiles(getDxfFilter());
        return !(dxfFiles == null || dxfFiles.length <= 0);
    }

    private FileFilter getDxfFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Matches on the whole absolute path's suffix, case-sensitively.
                return pathname.getAbsolutePath().endsWith(DXF_FILE_EXT);
            }
        };
    }

    @Override
    public void unzipProgress(Integer percent) {
        // Shows the task's percentage in the spinner message.
        vectorImportMsg.setText(getString(R.string.unzipping_vector_file_percent, percent));
    }

    @Override
    public void unzipFinished(boolean isSuccessful) {
        // Cleared first so a later configuration change does not retain a finished task.
        unzipTask = null;
        if (isSuccessful) {
            File unzippedDir = getExtractDestination();
            File[] shpFiles = unzippedDir.listFiles(new ShpFileFilter());
            File[] dxfFiles = unzippedDir.listFiles(getDxfFilter());
            // A package is rejected when it holds neither shapefiles nor DXF files, or holds both;
            // for example, 2 .shp plus 1 .dxf is rejected.
            if ((shpFiles == null || shpFiles.length == 0) && (dxfFiles == null || dxfFiles.length == 0) || (shpFiles != null && shpFiles.length > 0 && dxfFiles != null && dxfFiles.length > 0)) {
                Toast.makeText(this, R.string.unzipping_vector_file_empty, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finishAndCleanActivity();
            } else {
                if (shpFiles != null && shpFiles.length > 0) {
                    // A non-editable import accepts exactly one shapefile, while an editable one
                    // accepts several and switches to the plural title.
                    if (!isEditable) {
                        if (shpFiles.length > 1) {
                            Toast.makeText(this, R.string.unzipping_vector_file_more_than_one, Toast.LENGTH_LONG).show();
                            setResult(RESULT_CANCELED);
                            finishAndCleanActivity();
                            return;
                        }
                    } else {
                        if (shpFiles.length > 1) {
                            setTitle(R.string.measurements_title);
                        } else {
                            setTitle(R.string.measurement_title);
                        }
                    }
                }
                // DXF-only packages also pass through here, where the shapefile loop has nothing
                // to scan.
                checkForXmlDefinitions(unzippedDir);
            }
        } else {
            Toast.makeText(this, R.string.unzipping_vector_file_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finishAndCleanActivity();
        }
    }

    /**
     * EPSG gathered from the package's XML files and used by checkEpsgOfSurvey for zips. The first
     * code is kept, and any later code that differs from the project EPSG replaces it. With
     * project 2180 and files giving 2180 then 2176, it ends at 2176. It is cleared when a
     * shapefile lacks usable XML.
     */
    Integer differentEpsg;

    /**
     * Counts shapefiles whose XML sidecar is recognised, valid and yields both encoding and EPSG.
     * When all do and there is no DXF, the import starts by itself; otherwise the form returns
     * without the name field.
     */
    private void checkForXmlDefinitions(File unzippedDir) {
        File[] shpFiles = unzippedDir.listFiles(new ShpFileFilter());
        File[] dxfFiles = unzippedDir.listFiles(getDxfFilter());
        int successfullyParsedFilesCount = 0;

        for (File shpFile : shpFiles) {
            String shpFileWithoutExtension = FileHelper.getFileWithoutExtension(shpFile.getAbsolutePath());
            File structureFileName = new File(shpFileWithoutExtension + STRUCTURE_EXTENTION);
            if (structureFileName.exists()) {
                try {
                    LayerVectorParser.parserLayersVectorsParameters(structureFileName, new LayerVector(), new ArrayList<>(), new ArrayList<>(), null, null);
                    if (LayerVectorParser.isTaxusXMLFile() && LayerVectorParser.isFileValid()) {
                        String encode = LayerVectorParser.readEncoding(structureFileName);
                        Integer epsgCode = LayerVectorParser.readEpsg(structureFileName);
                        // A missing encoding or EPSG stops the scan, so the count stays below the
                        // shapefile total and the form is shown.
                        if (StringUtils.isNullOrEmpty(encode) == false && epsgCode != null) {
                            successfullyParsedFilesCount++;
                            if(differentEpsg == null) {
                                differentEpsg = epsgCode;
                            } else if (epsgCode != AppProperties.getInstance().getProjectEpsg()){
                                differentEpsg = epsgCode;
                            }
                        } else {
                            differentEpsg = null;
                            break;
                        }
                    } else {
                        // An XML that is not recognised or not valid cancels the activity; break
                        // leaves the loop.
                        Toast.makeText(this, R.string.import_vector_config_file_invalid, Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                        finishAndCleanActivity();
                        break;
                    }
                } catch (XmlPullParserException | IOException | NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(this, R.string.import_vector_config_file_invalid, Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finishAndCleanActivity();
                    return;
                }
            } else {
                // A shapefile without an XML file ends the scan and drops any gathered EPSG.
                differentEpsg = null;
                break;
            }
        }
        // DXF packages always go back to the form so the EPSG and encoding can be chosen.
        if (dxfFiles != null && dxfFiles.length > 0) {
            hideLayerNameField();
            spinnerView.setVisibility(View.GONE);
            inputFormView.setVisibility(View.VISIBLE);
            import_vector.setEnabled(true);
        } else if (successfullyParsedFilesCount == shpFiles.length) {
            isDuringImport = true;
            hideSoftKeyboard();
            showImportingFrame(getString(R.string.importing_vector_file));
            if (!checkEpsgOfSurvey()) {
                askForTransformation();
            } else {
                startImport();
            }
        } else {
            hideLayerNameField();
            spinnerView.setVisibility(View.GONE);
            inputFormView.setVisibility(View.VISIBLE);
            import_vector.setEnabled(true);
        }
    }

    private void hideLayerNameField() {
        findViewById(R.id.vector_layer_layout).setVisibility(View.GONE);
    }

    /**
     * Registered in onCreate for importFinished, tableAlreadyExists and importProgressTag.
     */
    private class ImportStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("importFinished".equals(intent.getAction())) {
                // A missing importSuccessful extra counts as failure.
                if (intent.getBooleanExtra("importSuccessful", false)) {
                    vectorImportFinished();
                } else {
                    if (intent.hasExtra("importErrorMessage")) {
                        vectorImportFailed(intent.getStringExtra("importErrorMessage"));
                    } else {
                        vectorImportFailed(null);
                    }
                }
            } else if ("tableAlreadyExists".equals(intent.getAction())) {
                // A clash with an existing table is shown as a failure with its own message.
                vectorImportFailed(getString(R.string.layer_already_exists));
            } else if ("importProgressTag".equals(intent.getAction())) {
                // Copies the service's progress text into the spinner message.
                vectorImportMsg.setText(intent.getStringExtra("importProgress"));
            }
        }

    }

    /**
     * Unlike onBackPressed, the extraction folder is removed without a cache check, while the
     * picked file is still deleted only when it lies in the cache.
     */
    private void finishAndCleanActivity() {
        if (isZipFile(selectedFile)) {
            File unzippedDir = getExtractDestination();
            if (unzippedDir.exists()) {
                if(unzippedDir.isDirectory()){
                    FileHelper.deleteDirectoryWithContent(unzippedDir);
                } else {
                    unzippedDir.delete();
                }
            }
        }
        if (FileHelper.isThisFileInCache(this, selectedFile)) {
            FileHelper.justDeleteItProperly(selectedFile);
        }
        finish();
    }
}
