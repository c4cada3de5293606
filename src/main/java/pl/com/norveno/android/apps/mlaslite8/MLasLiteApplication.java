/*
 * Application subclass that plugs the Lite edition into the startup hooks of MLasApplication. Each
 * override places its own step at a fixed point relative to the super call. Early registration
 * records the release version, analytics edition and crash flavor key before the base runs.
 * Extension registration wraps the base call between normal and late Lite registration. Component
 * initialization lets the base finish first, then installs the database listeners and converter
 * pool, opens the default project, and registers the license and multimedia modules. Lite command
 * factories are registered before the base's own.
 */
package pl.com.norveno.android.apps.mlaslite8;

import android.content.Context;

import pl.com.norveno.android.analytics.AnalyticsUserProperties;
import pl.com.norveno.android.apps.mlaslite8.db.MLasLiteDbConverterPool;
import pl.com.norveno.android.apps.mlaslite8.db.MLasLiteMetaDBCreatedListener;
import pl.com.norveno.android.apps.mlaslite8.db.MLasLiteVectorDBWasMovedListener;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;
import pl.com.norveno.android.libs.mapdata.db.MetaDbUtils;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.MLasApplication;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;

public class MLasLiteApplication extends MLasApplication {
    private static final String DEFAULT_PROJECT_NAME = "main";
    /**
     * EPSG code used as the coordinate reference system of the default "main" project.
     */
    private static final int DEFAULT_PROJECT_EPSG = 2180;

    @Override
    protected void earlyExtensionRegistration() {
        MLasLiteExtensionManager.earlyExtensionRegistration();
        AnalyticsUserProperties.setApplicationType(this, AnalyticsUserProperties.MLAS_LITE);
        CrashlyticsSettings.setFlavorCustomKey(BuildConfig.FLAVOR);
        super.earlyExtensionRegistration();
    }

    @Override
    protected void registerExtensions() {
        // Lite extensions go in before the base registration and the late ones after it. This puts
        // the conditional RTK reader last.
        MLasLiteExtensionManager.registerExtensions();
        super.registerExtensions();
        MLasLiteExtensionManager.registerLateExtensions();
    }

    @Override
    protected void initializeComponents(Context applicationContext) {
        // The base initialization completes before any Lite database singletons are installed.
        super.initializeComponents(applicationContext);
        MetaDbUtils.initInstance(new MLasLiteMetaDBCreatedListener());
        VectorDatabaseHelper.initInstance(new MLasLiteVectorDBWasMovedListener());
        DbConverterPoolHelper.initInstance(new MLasLiteDbConverterPool());
        // Opens the project only after the meta, vector and converter singletons above are
        // initialized. NO_LISTENER means nothing is notified when opening finishes.
        MapProjectManager.openProject(DEFAULT_PROJECT_NAME, DEFAULT_PROJECT_EPSG,
                getApplicationContext(), MapProjectManager.NO_LISTENER);
        AppLicenseRegistrationModule.registerInstance(applicationContext);
        MultimediaStorage.registerInstance(applicationContext);
    }

    @Override
    protected void registerCommandFactories(CommandFactoryContainer commandFactories) {
        // The Lite mappings are added to the container before the base class adds its own.
        MLasLiteExtensionManager.registerCommandFactories(commandFactories);
        super.registerCommandFactories(commandFactories);
    }
}
