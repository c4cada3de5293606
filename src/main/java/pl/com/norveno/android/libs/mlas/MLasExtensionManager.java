package pl.com.norveno.android.libs.mlas;

import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTask;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReaderBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsReaderInternal;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;

/**
 * Registers the default implementations and command factories used at application startup.
 * earlyExtensionRegistration only verifies that a release version was registered.
 * registerExtensions installs each default factory only where no instance exists yet, so anything
 * registered earlier wins, and then adds the GPS readers. registerCommandFactories maps factory
 * types to their command factories in the container it is given. MLasApplication calls the early
 * check first, then the extensions, then the command factories.
 */
public final class MLasExtensionManager {

	/**
	 * Fails if no application version has been registered.
	 */
	public static void earlyExtensionRegistration() {
		// Throws rather than returning a flag, so an application that never registered its version
		// stops during startup.
		if (!AppRelease.wasVersionRegistered()) {
			throw new IllegalStateException(
					"There is not registered version of application");
        }
	}

	public static void registerExtensions() {
		// The same pattern repeats below: a null instance means no override was supplied, so the
		// library default is registered, while a non-null instance is left untouched.
		if (RecordSelectionServiceFactory.getInstance() == null) {
			RecordSelectionServiceFactory
					.registerInstance(RecordSelectionServiceFactory.DEFAULT_INSTANCE);
		}

		if (GotoObjectMapComponentFactory.getInstance() == null) {
			GotoObjectMapComponentFactory
					.registerInstance(GotoObjectMapComponentFactory.DEFAULT_INSTANCE);
		}

		if (DataDialogFactory.getInstance() == null) {
			DataDialogFactory
					.registerInstance(DataDialogFactory.DEFAULT_INSTANCE);
		}

		// Unlike the others, this default comes from ShpFileImportTask.DEFAULT_FACTORY rather than
		// from a constant on the factory class itself.
		if (ShpFileImportTaskFactory.getInstance() == null) {
			ShpFileImportTaskFactory
					.registerInstance(ShpFileImportTask.DEFAULT_FACTORY);
		}

		if (SettingsDataItemFactory.getInstance() == null) {
			SettingsDataItemFactory
					.registerInstance(SettingsDataItemFactory.DEFAULT_INSTANCE);
		}

		if (SettingsMeasurementItemFactory.getInstance() == null) {
			SettingsMeasurementItemFactory
					.registerInstance(SettingsMeasurementItemFactory.DEFAULT_INSTANCE);
		}

		if (SettingsNotesItemFactory.getInstance() == null) {
			SettingsNotesItemFactory
					.registerInstance(SettingsNotesItemFactory.DEFAULT_INSTANCE);
		}

		if (SettingsLoginCredentialsItemFactory.getInstance() == null) {
			SettingsLoginCredentialsItemFactory
					.registerInstance(SettingsLoginCredentialsItemFactory.DEFAULT_INSTANCE);
		}
		
		// These readers are added without any presence check, so each call to registerExtensions
		// adds three more components. GpsComponentFactory must already be initialized, as
		// MLasApplication does just before calling this. The two internal readers differ only in
		// their boolean constructor argument.
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderInternal(true));
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderInternal(false));
		// Bluetooth Gps
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsReaderBluetooth());
	}

	public static void registerCommandFactories(
			CommandFactoryContainer commandFactoryContainer) {
		// Each entry keys a factory type to its FACTORY constant in the supplied container, so a
		// command factory can be looked up later by its factory class.
		commandFactoryContainer.registerFactory(
				StartAppAboutActivityCommandFactory.class,
				StartAppAboutActivityCommand.FACTORY);

		commandFactoryContainer.registerFactory(
				ShowDataManagementDialogCommandFactory.class,
				ShowDataManagementDialogCommand.FACTORY);

		commandFactoryContainer.registerFactory(
				ShowCrashReportDialogCommandFactory.class,
				ShowCrashReportDialogCommand.FACTORY);

		commandFactoryContainer.registerFactory(
				StartLayerMeasurementCommandFacotry.class,
				StartLayerMeasurementCommand.FACTORY);

		commandFactoryContainer.registerFactory(
				ShowLoginCredentialsDialogCommandFactory.class,
				ShowLoginCredentialsDialogCommand.FACTORY);

		commandFactoryContainer.registerFactory(
				StartNotesSettingsCommandFactory.class,
				StartNotesSettingsCommand.FACTORY);
	}
}
