/*
 * Static hooks that install Lite-edition implementations into shared singletons and the command
 * container. MLasLiteApplication calls each one at a different startup stage.
 * earlyExtensionRegistration records the release version. registerExtensions installs the Lite
 * toolbar, dialog, settings, shapefile import and goto-object factories, enables the GPS info
 * panel and supplies search selection styles. registerLateExtensions adds the RTK GPS reader only
 * when the advanced GPS receiver feature is ENABLED. registerCommandFactories pairs each base
 * command-factory class with a Lite factory, so base code asking for that class gets the Lite
 * command.
 */
package pl.com.norveno.android.apps.mlaslite8;

import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.apps.mlaslite8.activities.commands.StartMLasLiteAboutActivityCommand;
import pl.com.norveno.android.apps.mlaslite8.activities.commands.StartMLasLiteUpdateActivityCommand;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.android.AppReleaseVersion;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlasextension.amldataimport.ShpFileImportExtendedTask;
import pl.com.norveno.android.libs.mlasextension.components.GotoObjectExtendedMapComponentFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialogFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMLasLiteCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMLasLiteDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.StartExtLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.StartMlasLiteNotesSettingsCommand;
import pl.com.norveno.android.libs.mlasextension.mapview.SearchStyleHelper;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsDataMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsNotesMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsUpdateMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasLiteToolbarItemListFactory;
import pl.com.norveno.android.libs.rtk.RtkGpsReader;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;
import pl.com.norveno.android.tileproviders.TopLayerVectorProvider;

public final class MLasLiteExtensionManager {

    /**
     * Release descriptor built from BuildConfig, so in this build it carries flavor "standard" and
     * build type "release" alongside the Lite id and display name.
     */
    private static final AppReleaseVersion MLAS_LITE =
            new AppReleaseVersion("MLAS_LITE", "mLas Inżynier Lite", BuildConfig.FLAVOR,
                    BuildConfig.BUILD_TYPE);

    public static void earlyExtensionRegistration() {
        // Registered in the earliest hook, before the analytics edition and crash flavor key are
        // set and before the base early registration runs.
        AppRelease.registerVersion(MLAS_LITE);
    }

    public static void registerExtensions() {
        // Each shared factory is given its Lite counterpart, mostly as a singleton INSTANCE. The
        // goto-object factory is the exception and gets a fresh object.
        ToolbarItemListFactory.registerInstance(MLasLiteToolbarItemListFactory.INSTANCE);
        GotoObjectMapComponentFactory.registerInstance(new GotoObjectExtendedMapComponentFactory());
        DataDialogFactory.registerInstance(DataExtendedDialogFactory.INSTANCE);
        SettingsDataItemFactory.registerInstance(SettingsDataMlasLiteItemFactory.INSTANCE);
        SettingsMeasurementItemFactory
                .registerInstance(SettingsMeasurementMlasItemFactory.INSTANCE);
        SettingsNotesItemFactory.registerInstance(SettingsNotesMlasLiteItemFactory.INSTANCE);
        SettingsUpdateItemFactory.registerInstance(SettingsUpdateMlasLiteItemFactory.INSTANCE);
        ShpFileImportTaskFactory.registerInstance(ShpFileImportExtendedTask.DEFAULT_FACTORY);

        // Enables the GPS info panel on the shared GPS component factory, alongside the Lite
        // factories installed above.
        GpsComponentFactory.getInstance().setAvailabilityOfGpsInfoPanel(true);
        // Search selection rules from SearchStyleHelper are handed to the top vector layer
        // provider, which uses them as selection styles.
        TopLayerVectorProvider.registerSelectionStyles(SearchStyleHelper.generateSelectionRules());
    }

    public static void registerLateExtensions() {
        // Any feature state other than ENABLED skips the RTK reader. This check runs only after
        // the base extension registration, as ordered by MLasLiteApplication.
        if (AppFeatures.getInstance().stateOfAdvancedGpsReceiver()
                .equals(AppFeatureState.ENABLED)) {
            GpsComponentFactory.getInstance().registerGpsComponent(new RtkGpsReader());
        }
    }

    /**
     * Six mappings are made, each keyed by a base factory class with the matching Lite command
     * FACTORY as its value.
     */
    public static void registerCommandFactories(CommandFactoryContainer commandFactories) {
        commandFactories.registerFactory(StartAppAboutActivityCommandFactory.class,
                StartMLasLiteAboutActivityCommand.FACTORY);
        commandFactories.registerFactory(StartUpdateActivityCommandFactory.class,
                StartMLasLiteUpdateActivityCommand.FACTORY);
        commandFactories.registerFactory(ShowDataManagementDialogCommandFactory.class,
                ShowMLasLiteDataManagementDialogCommand.FACTORY);
        commandFactories.registerFactory(ShowCrashReportDialogCommandFactory.class,
                ShowMLasLiteCrashReportDialogCommand.FACTORY);
        commandFactories.registerFactory(StartLayerMeasurementCommandFacotry.class,
                StartExtLayerMeasurementCommand.FACTORY);
        commandFactories.registerFactory(StartNotesSettingsCommandFactory.class,
                StartMlasLiteNotesSettingsCommand.FACTORY);
    }
}
