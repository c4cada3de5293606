/*
 * Android application class that prepares global singletons before any activity runs.
 * attachBaseContext applies the saved locale to the base context and installs multidex. onCreate
 * first initializes feature flags, checks that a release version is registered, wraps the crash
 * handler, and sets up preferences and the GPS factories. It then registers extensions and command
 * factories. When external storage is writable, it also initializes the map components and may
 * point the current project back at the old external storage root. The protected hooks let a
 * subclass replace the registration and initialization steps.
 */
package pl.com.norveno.android.libs.mlas;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class MLasApplication extends MultiDexApplication {
    static final String TAG = MLasApplication.class.getSimpleName();
    private static final String PREFERENCES_NAME = "mLas-android";
    private static final boolean DEBUG = false;

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied before super.attachBaseContext so that the application's resources
        // carry it from the start.
        Context baseWithLocale = LocaleManager.updateResources(base);
        super.attachBaseContext(baseWithLocale);

        MultiDex.install(this);
    }

    protected void initAppProperties() {
        AppProperties.initInstance(this, PREFERENCES_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "mLas application - start: " + getApplicationInfo().toString());

        AppFeatures.initInstance(getApplicationContext());

        // Runs before anything else is registered, and throws IllegalStateException when no
        // application version is registered, which stops startup.
        earlyExtensionRegistration();

        // The previous default handler is handed to the new one, which then replaces it as the
        // default for all threads.
        final AppUncaughtExceptionHandler appUncaughtExceptionHandler = new AppUncaughtExceptionHandler(
                this, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(appUncaughtExceptionHandler);

        SRSTransformation.registerFileFinderIfNeeded(getApplicationContext());

        // Preferences are created only when no instance exists yet. The default area unit is
        // filled in only on that setup, and only when no unit is stored.
        if (AppProperties.getInstance() == null) {
            initAppProperties();

            if (StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementAreaUnit())) {
                AppProperties.getInstance().setMeasurementAreaUnit(
                        getString(R.string.default_area_unit));
            }
        }

        // Set on every start to the internal files directory, overwriting any stored value.
        AppProperties.getInstance().setAppPath(getFilesDir().getAbsolutePath());

        // GpsComponentFactory is initialized here, before registerExtensions, because the
        // extension manager registers GPS readers through this instance.
        GpsComponentFactory.initInstance(getApplicationContext());
        ConstellationHelper.initInstance(getApplicationContext());

        registerExtensions();

        registerCommandFactories(CommandFactoryContainer.getInstance());

        // The check is true only for mounted, writable media. Read-only or absent storage skips
        // both component setup and project relocation.
        if (checkForStorageAvailability()) {
            initializeComponents(getApplicationContext());

            // Relocation runs only when the project is not in the default location, no project
            // files are found, and a current project name is stored. It sets the external storage
            // path to the root dir from ContextFileHelper, reopens the same project with its EPSG,
            // and flags the project path as restarted.
            if (!StorageHelper.isProjectInDefaultLocation(getApplicationContext())
                    && !StorageHelper.areThereProjectFiles()
                    && !StringUtils.isNullOrEmpty(AppProperties.getInstance().getCurrentProjectName())) {
                final String oldExternalFilePath = ContextFileHelper
                        .getRootDir(getApplicationContext(), true)
                        .getAbsolutePath();
                AppProperties.getInstance().setExternalStoragePath(oldExternalFilePath);
                AppProperties.getInstance().changeProject(getApplicationContext(),
                        AppProperties.getInstance().getCurrentProjectName(),
                        AppProperties.getInstance().getProjectEpsg());
                AppProperties.getInstance().setProjectPathIsRestarted(true);
            }
        }

    }

    private boolean checkForStorageAvailability() {
        final String state = Environment.getExternalStorageState();

        // Read-only media sets only the available flag, which still makes the result false,
        // because both flags are required.
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "mLas mini - start");
        super.onTerminate();
    }

    protected void registerCommandFactories(CommandFactoryContainer commandFactoryContainer) {
        MLasExtensionManager.registerCommandFactories(commandFactoryContainer);
    }

    protected void earlyExtensionRegistration() {
        MLasExtensionManager.earlyExtensionRegistration();
    }

    protected void registerExtensions() {
        MLasExtensionManager.registerExtensions();
    }

    protected void initializeComponents(Context appContext) {
        DeviceMemoryClass.initInstance(appContext);
        AppProperties.getInstance().initProperties(appContext);
        TemporaryBitmapPool.initInstance();
        MapComponent.initInstance(appContext);
    }
}
