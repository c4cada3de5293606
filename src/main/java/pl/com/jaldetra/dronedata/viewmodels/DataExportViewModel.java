/*
 * Drives a drone-image export screen. The constructor logs in to the repository in the background
 * and publishes the drone list. Callers then validate the description with
 * canNavigateToRasterList, which also builds the data store. Next they load picked images with
 * prepareItemList, tune scaling with updateEstimatedSize, and finally start the upload service
 * with startExportService, which relies on the data store and URI list built by the earlier steps.
 * Image checks and size estimation run off the main thread and report back through LiveData
 * postValue, while toasts are sent to the main looper. Sampled copies live in a cache directory
 * that is wiped before each load and when the model is cleared.
 */
package pl.com.jaldetra.dronedata.viewmodels;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.jaldetra.dronedata.DroneDataExportService;
import pl.com.jaldetra.dronedata.ExifInterface;
import pl.com.jaldetra.dronedata.R;
import pl.com.jaldetra.dronedata.datamodels.ExportConfig;
import pl.com.jaldetra.dronedata.datamodels.RasterItem;
import pl.com.jaldetra.dronedata.datamodels.ResolutionRange;
import pl.com.jaldetra.dronedata.dto.DataStore;
import pl.com.jaldetra.dronedata.dto.DataType;
import pl.com.jaldetra.dronedata.dto.Drone;
import pl.com.jaldetra.dronedata.dto.DroneDataStore;
import pl.com.jaldetra.dronedata.repository.SatMonitorRepository;
import pl.com.jaldetra.dronedata.utils.BitmapUtil;
import pl.com.jaldetra.dronedata.utils.UserAreaHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class DataExportViewModel extends AndroidViewModel {

    public final static String TAG = DataExportViewModel.class.getSimpleName();
    /**
     * Number of equal steps the range from getResolutionPx is divided into when no drone name and
     * flight height are configured.
     */
    public static final int RESOLUTION_MPX_SLIDER_STEPS = 6;

    private final ExportConfig exportConfig = new ExportConfig();
    private final MutableLiveData<Integer> descriptionError = new MutableLiveData<>();
    private final MutableLiveData<List<RasterItem>> mRasterItems =
            new MutableLiveData<>();
    private final MutableLiveData<Integer> mRasterItemsCount = new MutableLiveData<>(0);
    private final MutableLiveData<Float> mRasterItemsScaledSize = new MutableLiveData<>(0F);
    private final MutableLiveData<Float> mRasterItemsSourceSize = new MutableLiveData<>(0F);
    private final MutableLiveData<ResolutionRange> mResolutionRange = new MutableLiveData();
    private final MutableLiveData<List<Drone>> mDrones = new MutableLiveData<>();
    private final MutableLiveData<Boolean> uploadButtonEnabled = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> addItemsButtonEnabled = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> sliderEnabled = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> isProgressVisible = new MutableLiveData<>(false);
    private final MutableLiveData<String> progressText = new MutableLiveData<>();
    private final MutableLiveData<String> warningText = new MutableLiveData<>();

    private final String tempDirPath;
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    private final SatMonitorRepository repository;
    /**
     * Accepted content URIs from the last load, with images outside the user area already removed;
     * read when starting the export.
     */
    private List<Uri> mUriList;
    /**
     * Handle of the latest load job, disposed by clearData to abandon an unfinished load.
     */
    private Disposable disposable;

    /**
     * Built by canNavigateToRasterList and completed by startExportService, so it must exist
     * before an export starts.
     */
    private DataStore mDataStore;
    /**
     * Set by isInUserArea when any image's location cannot be read, and reset at the start of each
     * load so that one toast covers the whole batch.
     */
    private boolean exifErrorCaught;
    /**
     * Local copies of up to SCALED_SIZE_ESTIMATION_SAMPLE images; their recompressed sizes are
     * measured to estimate the size of the whole batch.
     */
    private List<File> filesForEstimation;
    public static final int SCALED_SIZE_ESTIMATION_SAMPLE = 3;

    public DataExportViewModel(@NonNull Application application, String user, String password) {
        super(application);
        exportConfig.setDescription("");
        exportConfig.setCreateDate(ExportConfig.DATE_FORMAT.format(new Date()));
        exportConfig.setDroneName("");
        repository = SatMonitorRepository.getInstance();
        // Login runs on an IO thread, and on success the drones are fetched on that same thread.
        // The list is posted only when it is non-empty, so an empty result keeps the previous
        // value. A failed login shows a toast only for an unknown host; other errors are
        // swallowed.
        Completable loginCompletable = Completable.fromAction(() -> repository.login(user, password));
        loginCompletable.subscribeOn(Schedulers.io())
                .subscribe(() -> {
            try {
                List<Drone> drones = repository.getDrones();
                if (!drones.isEmpty()) {
                    mDrones.postValue(drones);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, e -> {
            if (e instanceof UnknownHostException) {
                showToast(R.string.network_error);
            }
        });

        // The path is used only later, by load and cleanup work, so assigning it after the login
        // subscription has started is enough.
        tempDirPath = getApplication().getExternalCacheDir() + File.separator + "drone_data_temp";
    }

    /**
     * Deletes and recreates the temp directory so that copies from an earlier load never count
     * toward a new estimate.
     */
    private void prepareCacheDir() {
        File tempDir = new File(tempDirPath);
        FileHelper.deleteDirectoryWithContent(tempDir);
        tempDir.mkdirs();
    }

    public ExportConfig getExportConfig() {
        return exportConfig;
    }

    public LiveData<Integer> getDescriptionError() {
        return descriptionError;
    }

    /**
     * Fails with a toast when not logged in. Otherwise a valid description also creates a fresh
     * data store, replacing any earlier one.
     */
    public boolean canNavigateToRasterList() {
        if (!repository.isLoggedIn()) {
            showToast(R.string.service_error);
            return false;
        }

        if (validateConfig()) {
            mDataStore = createDataStore();
            return true;
        }
        return false;
    }

    public LiveData<List<RasterItem>> getRasterItems() {
        return mRasterItems;
    }

    public LiveData<Integer> getRasterItemsCount() {
        return mRasterItemsCount;
    }

    public LiveData<Float> getRasterItemsScaledSize() {
        return mRasterItemsScaledSize;
    }

    public LiveData<Float> getRasterItemsSourceSize() {
        return mRasterItemsSourceSize;
    }

    /**
     * Checks each picked image against the user's area on an IO thread, publishes the item list,
     * then samples the accepted images to estimate sizes. Images outside the area are removed from
     * the passed list itself but are still shown, marked with a description, so the item list can
     * be longer than the count. Buttons are disabled here on the main thread, and the add button
     * is re-enabled when the job finishes or fails.
     */
    public void prepareItemList(List<Uri> uriList) {
        final ContentResolver contentResolver = getApplication().getContentResolver();
        isProgressVisible.setValue(true);
        progressText.setValue("");
        uploadButtonEnabled.setValue(false);
        addItemsButtonEnabled.setValue(false);

        final CompositeDisposable job = new CompositeDisposable();
        // Stored so that clearData can dispose this job while it runs.
        disposable = job;
        job.add(Observable.fromCallable(() -> {
            prepareCacheDir();
            List<RasterItem> rasterItems = new ArrayList<>();
            float sizeSum = 0;
            int itemCount = uriList.size();
            exifErrorCaught = false;
            ListIterator<Uri> uriIter = uriList.listIterator();
            // One-based, so progress reads 1 of N for the first image.
            int currentIndex = 1;
            while (uriIter.hasNext()) {
                progressText.postValue(getString(R.string.items_validation_in_progress, currentIndex++, itemCount));
                final Uri uri = uriIter.next();
                String name =
                        FilePickerHelper.extractFileNameFromUri(contentResolver, uri);
                // The provider's byte count is converted to megabytes; for example, 2,097,152
                // bytes becomes 2.0.
                float size = toMegabytes(FilePickerHelper.getFileSize(contentResolver, uri).intValue());
                RasterItem rasterItem = new RasterItem(name, size, uri);
                if (isInUserArea(uri, repository.getUserConfig().area.areaExtent)) {
                    sizeSum += size;
                    // Persists read access to accepted URIs so they stay readable after this
                    // screen, since the export service opens them later.
                    takePersistableUriPermission(uri);
                } else {
                    uriIter.remove();
                    rasterItem.desc = getString(R.string.outside_user_area);
                }
                rasterItems.add(rasterItem);
            }
            // A load abandoned through clearData stops here without publishing results.
            if (job.isDisposed()) {
                return 0F;
            }
            if (exifErrorCaught) {
                showToast(R.string.exif_data_error);
            }
            // Only in-area URIs remain in the list at this point, so the count and the later
            // export use just those.
            mUriList = uriList;
            mRasterItems.postValue(rasterItems);
            mRasterItemsCount.postValue(uriList.size());
            isProgressVisible.postValue(false);
            // Sum in megabytes of the accepted images, passed on as the base of the scaled-size
            // estimate.
            return sizeSum;
        })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        sum -> prepareSample(uriList, sum),
                        e -> {
                            e.printStackTrace();
                            isProgressVisible.postValue(false);
                            addItemsButtonEnabled.postValue(true);
                        },
                        () -> addItemsButtonEnabled.postValue(true)
                ));
    }

    /**
     * Copies up to three accepted images to the cache, derives the resolution range from the
     * first, and measures how much recompressing each at the current scale factor shrinks it. The
     * mean ratio times the source sum gives the estimate: ratios 0.4, 0.5 and 0.6 average 0.5, so
     * 120 MB of sources gives 60 MB. If the first image fails validation, the item list is emptied
     * and nothing else is posted.
     */
    private void prepareSample(List<Uri> uriList, float sizeSum) throws Throwable {
        int sampleSize = Math.min(uriList.size(), SCALED_SIZE_ESTIMATION_SAMPLE);
        filesForEstimation = new ArrayList<>();
        float sizeRatioSum = 0;
        ResolutionRange resolutionRange = null;
        for (int i = 0; i < sampleSize; i++) {
            File file = copyToCache(uriList.get(i));
            if (i == 0) {
                // Only the first sample sets the range and, through calculateResolutionRange, the
                // scale factor used for every sample.
                resolutionRange = calculateResolutionRange(file);
                if (!validateResolutionRange(resolutionRange)) {
                    mRasterItems.postValue(Collections.emptyList());
                    return;
                }
            }
            float originalSize = file.length();
            Bitmap bitmap = BitmapUtil.resizeBitmap(file.getAbsolutePath(), exportConfig.getScaleFactor());
            File fileScaled = new File(file.getAbsolutePath() + "_scaled");
            try (FileOutputStream out = new FileOutputStream(fileScaled)) {
                // JPEG quality 70 matches the compression in updateEstimatedSize, so both
                // estimates measure the same kind of output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            }
            float scaledSize = fileScaled.length();
            sizeRatioSum += scaledSize / originalSize;
            filesForEstimation.add(file);
        }
        // With no accepted images the ratio stays 0, the estimate is 0, the range stays null and
        // the slider stays disabled.
        if (sampleSize == 0) {
            sliderEnabled.postValue(false);
        } else {
            sizeRatioSum = sizeRatioSum / sampleSize;
            sliderEnabled.postValue(true);
        }
        mRasterItemsScaledSize.postValue(sizeRatioSum * sizeSum);
        mRasterItemsSourceSize.postValue(sizeSum);
        mResolutionRange.postValue(resolutionRange);
        warningText.postValue(prepareWarningText(resolutionRange));
    }

    /**
     * Builds the warning shown under the list; a null range means no image was accepted. Messages
     * are joined with a newline and then trimmed, so when only the partial-area warning applies
     * its leading newline is dropped.
     */
    private String prepareWarningText(ResolutionRange resolutionRange) {
        String result = "";
        if (resolutionRange == null) {
            result += getString(R.string.all_items_outside_user_area_warning);
            return result;
        }
        if (resolutionRange.minResolution == resolutionRange.maxResolution) {
            result += getString(R.string.scaling_unavailable);
        }
        if (mRasterItems.getValue() == null) {
            return result;
        }
        // Rejected images have been removed from the URI list but remain in the item list, so
        // differing sizes mean some images lay outside the area.
        if (mUriList.size()
                != mRasterItems.getValue().size()) {
            result += "\n" + getString(R.string.items_outside_user_area_warning);
        }
        return result.trim();
    }

    private File copyToCache(Uri uri) throws Throwable {
        return DroneDataExportService.copyToCache(getApplication().getContentResolver(), uri, tempDirPath);
    }

    /**
     * Rejects images narrower than the minimum width, and ranges whose maximum falls below the
     * minimum, each with its own toast.
     */
    private boolean validateResolutionRange(ResolutionRange resolutionRange) {
        if (resolutionRange.sourceWidth < ResolutionRange.MIN_IMAGE_WIDTH) {
            showToast(R.string.min_image_width_error, ResolutionRange.MIN_IMAGE_WIDTH);
            return false;
        }
        if (resolutionRange.maxResolution < resolutionRange.minResolution) {
            showToast(R.string.flight_config_error);
            return false;
        }
        return true;
    }

    /**
     * Resets every published value to the empty state and disposes any running load. It uses
     * setValue, so it must be called on the main thread.
     */
    public void clearData() {
        mResolutionRange.setValue(null);
        mRasterItems.setValue(null);
        mRasterItemsCount.setValue(0);
        mRasterItemsScaledSize.setValue(0F);
        mRasterItemsSourceSize.setValue(0F);
        isProgressVisible.setValue(false);
        warningText.setValue(null);
        addItemsButtonEnabled.setValue(true);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private void takePersistableUriPermission(Uri uri) {
        final ContentResolver contentResolver = getApplication().getContentResolver();
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Computes the allowed resolution range for an image and stores the matching default scale
     * factor in the export config. With both a drone name and a non-zero flight height, it works
     * through BitmapUtil's centimetre methods and defaults to the larger of 5 and the minimum.
     * Otherwise it uses getResolutionPx with six slider steps.
     */
    public ResolutionRange calculateResolutionRange(File imageFile) {
        ResolutionRange range;
        boolean fullConfig = !StringUtils.isNullOrEmpty(exportConfig.getDroneName()) && exportConfig.getFlightHeight() != 0;
        if (fullConfig) {
            Drone selectedDrone = null;
            // When no drone matches the configured name, selectedDrone stays null. The loop does
            // not stop early, so if names repeat the last match wins.
            for (Drone drone : mDrones.getValue()) {
                if (exportConfig.getDroneName().equals(drone.droneName)) {
                    selectedDrone = drone;
                }
            }
            range = BitmapUtil.getResolutionCm(imageFile.getAbsolutePath(),
                    selectedDrone,
                    exportConfig,
                    ResolutionRange.MIN_IMAGE_WIDTH);
            range.defaultValue = Math.max(5F, range.minResolution);
            float targetWidth = BitmapUtil.resolutionCmToWidth(range.defaultValue, selectedDrone, exportConfig.getFlightHeight());
            // Ratio of the width needed for the default resolution to the source width, used as
            // the scale factor.
            float scaleFactor = targetWidth / range.sourceWidth;
            exportConfig.setDrone(selectedDrone);
            exportConfig.setScaleFactor(scaleFactor);
        } else {
            range = BitmapUtil.getResolutionPx(imageFile.getAbsolutePath(), ResolutionRange.MIN_IMAGE_WIDTH);
            // For example, a range from 2 to 14 gives steps of 2 and a default of 10. The scale
            // factor is then (2 + 10) / 14, about 0.86, one step below the maximum.
            float step = (range.maxResolution - range.minResolution) / RESOLUTION_MPX_SLIDER_STEPS;
            range.stepSize = step;
            // default value is an offset from the minimum resolution
            float defaultMpx = range.maxResolution - range.minResolution - step;
            range.defaultValue = defaultMpx;
            float scaleFactor = (range.minResolution + defaultMpx) / range.maxResolution;
            exportConfig.setScaleFactor(scaleFactor);
        }
        return range;
    }

    /**
     * Re-measures the sample copies at the given scale factor and republishes the scaled-size
     * estimate against the stored source sum. Running on the single-thread executor means
     * successive calls execute one after another and never write the same _scaled files at once.
     * The slider is disabled while measuring. Success re-enables it and enables upload; a failure
     * only logs and leaves the slider disabled.
     */
    @SuppressLint("CheckResult")
    public void updateEstimatedSize(float scaleFactor) {
        // Nothing to do before a load has produced sample files.
        if (filesForEstimation == null || mRasterItemsSourceSize.getValue() == null) {
            return;
        }
        sliderEnabled.postValue(false);
        Observable.fromAction(() -> {
            try {
                float sizeRatioSum = 0;
                for (File fileOriginal : filesForEstimation) {
                    float originalSize = fileOriginal.length();
                    Bitmap scaledBitmap = BitmapUtil.resizeBitmap(fileOriginal.getAbsolutePath(), scaleFactor);
                    File fileScaled = new File(fileOriginal.getAbsolutePath() + "_scaled");
                    try (FileOutputStream out = new FileOutputStream(fileScaled)) {
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    }
                    float scaledSize = fileScaled.length();
                    sizeRatioSum += scaledSize / originalSize;
                }
                sizeRatioSum = sizeRatioSum / filesForEstimation.size();
                mRasterItemsScaledSize.postValue(sizeRatioSum * mRasterItemsSourceSize.getValue());
                sliderEnabled.postValue(true);
                uploadButtonEnabled.postValue(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        })
                .subscribeOn(Schedulers.from(executor))
                .subscribe();
    }

    public LiveData<ResolutionRange> getResolutionRange() {
        return mResolutionRange;
    }

    /**
     * Builds a pending data store from the export config. Its name is the three dash-separated
     * parts of the creation date joined together with _D appended, so A-B-C becomes ABC_D. The id
     * -1, status P and type code D are fixed values set here.
     */
    private DataStore createDataStore() {
        String[] split = exportConfig.getCreateDate().split("-");
        DataStore dataStore = new DataStore();

        dataStore.dataStoreId = -1;
        dataStore.dataStoreName = split[0]+split[1]+split[2] + "_D";
        dataStore.statusCd = "P";
        dataStore.dataStoreDesc = exportConfig.getDescription();
        dataStore.dataTypeCd = "";
        dataStore.resolution = 0;
        dataStore.createDate = exportConfig.getCreateDate();
        dataStore.dsDatastoreDesc = "";
        dataStore.insertDate = "";
        dataStore.geometry = "POLYGON EMPTY";

        DataType dataType = new DataType();
        dataType.dataTypeCd = "D";
        dataType.dataTypeName = "";
        dataType.dataTypeDesc = "";

        dataStore.dataType = dataType;

        return dataStore;
    }

    /**
     * Requires a loaded, non-empty URI list, a logged-in repository, no running upload and a known
     * resolution range. Each failed check returns false, some with a toast. It also relies on
     * canNavigateToRasterList having built the data store, which gets the drone details attached
     * before being passed to the service.
     */
    public boolean startExportService() {
        if (mUriList == null || mUriList.isEmpty()) {
            return false;
        }
        if (!repository.isLoggedIn()) {
            showToast(R.string.network_error);
            return false;
        }
        if (DroneDataExportService.isRunning()) {
            showToast(R.string.data_upload_already_running);
            return false;
        }
        ResolutionRange resolutionRange = mResolutionRange.getValue();
        if (resolutionRange == null) {
            return false;
        }
        // The int cast truncates the dimensions; for example, 4000 by 3000 at factor 0.5 gives
        // 2000 by 1500.
        int scaledWidth = (int) (resolutionRange.sourceWidth * exportConfig.getScaleFactor());
        int scaledHeight = (int) (resolutionRange.sourceHeight * exportConfig.getScaleFactor());

        DroneDataStore droneDataStore = new DroneDataStore();

        droneDataStore.droneDataStoreId = -1;
        droneDataStore.imageCount = mUriList.size();
        droneDataStore.imageWidth = scaledWidth;
        droneDataStore.imageHeight = scaledHeight;
        // Without a configured drone the drone code stays null.
        droneDataStore.droneCd = exportConfig.getDrone() != null ? exportConfig.getDrone().droneCode : null;
        droneDataStore.flightHeight = (int) exportConfig.getFlightHeight();

        mDataStore.droneDataStore = droneDataStore;

        Intent serviceIntent = new Intent(new Intent(getApplication(), DroneDataExportService.class));
        // A copy is sent, so later changes to mUriList do not alter the list handed to the
        // service.
        final ArrayList<Uri> uriList = new ArrayList<>(mUriList);
        serviceIntent.putExtra("uriList", uriList);
        serviceIntent.putExtra("scaleFactor", exportConfig.getScaleFactor());
        serviceIntent.putExtra("dataStore", mDataStore);

        getApplication().startService(serviceIntent);
        return true;
    }

    /**
     * Reads the image's EXIF position and checks it against the area given as WKT text. Any
     * failure counts as outside the area: the stream cannot be opened, the image has no position,
     * or reading throws. Each such failure sets exifErrorCaught for the batch toast.
     */
    private boolean isInUserArea(Uri uri, String areaWkt) {
        try (InputStream imageIs = getApplication().getContentResolver().openInputStream(uri)) {
            if (imageIs == null) {
                Log.e(TAG, "Could not open input stream for content uri");
                return false;
            }
            double[] imageLatLonArray = ExifInterface.getLatLong(imageIs);
            if (imageLatLonArray != null) {
                return UserAreaHelper.isInArea(imageLatLonArray, areaWkt);
            }
            Log.e(TAG, "Could not read EXIF location data of " + uri);
        } catch (Exception e) {
            if (e instanceof IOException) {
                Log.e(TAG, "Could not open input stream for content uri");
            } else {
                Log.e(TAG, "Could not read EXIF of " + uri);
            }
        }
        if (!exifErrorCaught) {
            exifErrorCaught = true;
        }
        return false;
    }

    /**
     * Accepts descriptions of 1 to 60 characters. An empty one, or one of 61 characters, fails and
     * posts the error string resource for the view.
     */
    private boolean validateConfig() {
        boolean isValid = exportConfig.getDescription().length() >= 1 &&
                exportConfig.getDescription().length() <= 60;
        if (isValid) {
            descriptionError.postValue(null);
            return true;
        } else {
            descriptionError.postValue(R.string.description_error);
            return false;
        }
    }

    public LiveData<Boolean> isUploadButtonEnabled() {
        return uploadButtonEnabled;
    }

    /**
     * Posts rather than sets, so it can be called from any thread.
     */
    public void setUploadButtonEnabled(boolean isEnabled) {
        uploadButtonEnabled.postValue(isEnabled);
    }

    public LiveData<Boolean> isAddItemsButtonEnabled() {
        return addItemsButtonEnabled;
    }

    public LiveData<Boolean> isSliderEnabled() {
        return sliderEnabled;
    }

    public MutableLiveData<Boolean> isProgressIndicatorVisible() {
        return isProgressVisible;
    }

    public MutableLiveData<String> getProgressText() {
        return progressText;
    }

    public MutableLiveData<String> getWarningText() {
        return warningText;
    }

    public LiveData<List<Drone>> getDrones() {
        return mDrones;
    }

    /**
     * Deletes the temp directory without recreating it; prepareCacheDir recreates it on the next
     * load.
     */
    public void clearCache() {
        File tempDir = new File(tempDirPath);
        FileHelper.deleteDirectoryWithContent(tempDir);
    }

    @Override
    protected void onCleared() {
        // File deletion runs on an IO thread so teardown does not block the main thread.
        Observable
                .fromAction(this::clearCache)
                .subscribeOn(Schedulers.io())
                .subscribe();
        super.onCleared();
    }

    /**
     * Posts to the main looper so callers on background threads can show toasts.
     */
    private void showToast(@StringRes int resId, Object... params) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                getApplication(),
                getString(resId, params),
                Toast.LENGTH_LONG
        ).show());
    }

    private String getString(@StringRes int resId, Object... params) {
        return getApplication().getString(resId, params);
    }

    /**
     * Divides by 1,048,576, the number of bytes in a megabyte.
     */
    private float toMegabytes(long sizeInBytes) {
        return sizeInBytes / 1048576F;
    }
}
