/*
 * Main map screen of the app, built on the extended base activity. On each start it checks the
 * license: when registration is missing or no longer valid, it turns crash collection off and
 * opens the license screen; otherwise it settles crash-report consent and any recommendations
 * launch request. It then triggers the notes backup, the update check and the subscription
 * warning. Results of child screens are dispatched by request or result code in onActivityResult;
 * one case looks up a forest address on a background task and moves the map to it. Fire-position
 * and subarea-search helpers created in onCreate follow the activity lifecycle.
 */
package pl.com.norveno.android.apps.mlaslite8.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.jalrovia.RecommendationsActivity;
import pl.com.jaldetra.android.libs.fireprotectionsupport.component.FirePositionsMapComponent;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.apps.mlaslite8.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.apps.mlaslite8.activities.commands.StartConsentActivityCommand;
import pl.com.norveno.android.apps.mlaslite8.fcm.MlasLiteRecommendationsFcmInitiator;
import pl.com.norveno.android.apps.mlaslite8.notes.NotesAutoBackupService;
import pl.com.norveno.android.libs.applicenseclient.ConsentHelper;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicensePeriodicCheck;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationSafeException;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import pl.com.norveno.android.libs.commons.crashlytics.CrashlyticsSettings;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.StartupHelpDialog;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SubareaInfoSearchResultHandler;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasLiteMainActivity extends MLasExtendedMainActivity {
  /**
   * When true, triggerUpdate returns at once and no update check is made.
   */
  public static final boolean DISABLE_UPDATES = false;
  /**
   * Read only in onStart; while it is false, a license with an expiration date is refreshed on
   * every start.
   */
  private static final boolean DISABLE_REGISTRATION = false;
  /**
   * 102 is the request code for the recommendations screen in checkFcm; as a result code, 102 and
   * 103 both tell onActivityResult to move the map to an address.
   */
  public static final int NOTE_SHOW_MAP_POSITION = 102;
  public static final int STORAGE_SHOW_MAP_POSITION = 103;
  public static final int SKETCHES_SHOW_MAP_POSITION = 104;
  /**
   * Request code whose result goes straight to the subarea search handler.
   */
  public static final int FOREST_INFO_SEARCH_ACTIVITY_REQUEST = 101;
  /**
   * Table and column used to resolve a forest address to a map extent, and the extra key carrying
   * that address.
   */
  private static final String FOREST_ADDRESS_COLUMN = "adr_les";
  private static final String ADDRESS_FORREST = "address_forest";
  private static final String WYDZ_POL_TABLE = "wydz_pol";
  private static final String SHP_FILE_EXT = "shp";
  /**
   * Set by each update check in triggerUpdate and unregistered in onPause.
   */
  private UpdateResultReceiver updateReceiver;
  private FirePositionsMapComponent firePositionsMapComponent;
  private SubareaInfoSearchResultHandler subareaSearchResultHandler;
  private boolean projectInitialization = false;
  /**
   * Registered in onResume and unregistered in onPause for the local action
   * fireSyncStateFinishAction; on receipt it recycles the fire-position component and clears its
   * user list.
   */
  private BroadcastReceiver fireMapComponentBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      firePositionsMapComponent.recycle();
      firePositionsMapComponent.clearUserList();
    }
  };

  @Override
  protected void onStart() {
    super.onStart();

    boolean startAppLicenseActivity = false;

    final AppLicenseRegistrationModule alrModule = AppLicenseRegistrationModule.getInstance();
    try {
      // The license screen is needed when the app is not registered, or when the license has an
      // expiration date and a fresh status check no longer reports it registered; the refresh runs
      // only when the app is registered and a date is set.
      if (AppLicenseRegistrationModule.getInstance().getRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED
              ||
              (alrModule.getAppLicenseExpirationDate() != null && DISABLE_REGISTRATION == false
                      && AppLicenseRegistrationModule.getInstance().refreshAppRegistrationStatus() != AppRegistrationStatus.APP_WAS_REGISTERED)
              ) {
        startAppLicenseActivity = true;
      } else {
        // A valid license is still checked online from time to time, whenever the module reports
        // that a check is due.
        if (alrModule.shouldCheckOnline()) {
          AppLicensePeriodicCheck.checkIt();
        }
      }

      // Crash collection is off while the app is unlicensed and on otherwise.
      if (startAppLicenseActivity) {
        CrashlyticsSettings.setCrashlyticsCollectionEnabled(false);
        new StartAppLicenseActivityCommand(this).executeCommand();
      } else {
        CrashlyticsSettings.setCrashlyticsCollectionEnabled(true);
        // With no stored choice the consent screen opens; a choice whose registration is still
        // pending is sent again, and the key is attached only if it is allowed and registered; an
        // allowing choice that is already registered attaches the key at once.
        if (!CrashlyticsSettings.isAllowLicenseKeyInCrashReportSet(this)) {
          new StartConsentActivityCommand(this).executeCommand();
        } else {
          if (CrashlyticsSettings.isConsentRegistrationPending(this)) {
            ConsentHelper.registerConsent(this, CrashlyticsSettings.isLicenseKeyInCrashReportAllowed(this),
                    (isAllowed, consentRegistered) -> {
                      if (isAllowed && consentRegistered) {
                        CrashlyticsSettings.setLicenseCustomKey(AppLicenseRegistrationModule.getInstance().getAppLicenseKey());
                      }
                    });
          } else if (CrashlyticsSettings.isLicenseKeyInCrashReportAllowed(this)) {
            CrashlyticsSettings.setLicenseCustomKey(AppLicenseRegistrationModule.getInstance().getAppLicenseKey());
          }
        }
        // A recommendations request in the launch intent is handled only on the licensed path.
        checkFcm();
      }
    } catch (AppLicenseRegistrationSafeException e) {
      // On a license failure the message is shown and the task is moved to the background rather
      // than finished.
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      moveTaskToBack(true);
    }

      // These three run after every start, including after a license failure or after the license
      // screen was opened.
      triggerNotesBackup();
      triggerUpdate();
      triggerSubscriptionCheck();
  }


  @Override
  protected void registerFirebaseForRecommendations(){
    MlasLiteRecommendationsFcmInitiator fcmInitiator = new MlasLiteRecommendationsFcmInitiator();
    fcmInitiator.initFcmForRecommendations(this);
  }

  private void triggerSubscriptionCheck() {
    AppLicenseRegistrationModule alrModule = AppLicenseRegistrationModule.getInstance();
    // The expiration warning dialog appears on each start while the subscription is close to
    // expiring.
    if (alrModule.isSubscriptionCloseToExpire()) {
      alrModule.prepareSubscriptionExpirationDialog(this).show();
    }
  }

  private void checkFcm(){
    // Recommendations open only for the launch extra GCM_PARAM with the value openRecommendations;
    // when the extra is missing, hasExtra is false and getStringExtra is never called.
    if(getIntent().hasExtra("GCM_PARAM")
            && getIntent().getStringExtra("GCM_PARAM").equals("openRecommendations")){
      Intent intent = new Intent(this, RecommendationsActivity.class);
      AppLicenseRegistrationModule alrModule = AppLicenseRegistrationModule.getInstance();
      JSONObject json = null;
      try {
        // If preparing the request fails, json stays null and recommendations are not opened.
        json = alrModule.prepareAppLicenseRegisterRequest();
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (json == null) {
        return;
      }
      // The recommendations screen receives the vector database path and the license request as a
      // JSON string, and is started with request code 102.
      intent.putExtra("dbPath", AppProperties.getInstance().getVectorDbPath());
      intent.putExtra("licence", json.toString());
      startActivityForResult(intent, NOTE_SHOW_MAP_POSITION);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Branches are tested in order and at most one runs; super.onActivityResult is called
    // afterwards for every result.
    if (requestCode == FOREST_INFO_SEARCH_ACTIVITY_REQUEST) {
      subareaSearchResultHandler.handleActivityResult(resultCode, data);
    } else if (requestCode == 1)  {
      final boolean reloadLastProject =
              resultCode == Activity.RESULT_OK
                      && data.getBooleanExtra(SettingsActivity.BundleResultsTypes.DATA_IMPORTED.toString(), false);
      if (reloadLastProject) {
        subareaSearchResultHandler.clearLastSearchSelection();
      }
    } else if ((resultCode == NOTE_SHOW_MAP_POSITION) || (resultCode == STORAGE_SHOW_MAP_POSITION)) {
      // onPreExecute shows the progress dialog, the lookup runs off the main thread, and
      // onPostExecute removes the dialog and reports a miss.
      new AsyncTask<String, Void, MapExtent>() {
        @Override
        protected void onPreExecute() {
          ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
          dialog.setProgressInfo(getString(R.string.loading));
          FragmentManager fragmentManager = getSupportFragmentManager();
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          // Any dialog already under the same tag is removed in the same transaction, so only one
          // progress dialog is shown.
          Fragment progressInfo = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
          if (progressInfo != null) {
            transaction.remove(progressInfo);
          }
          transaction.add(dialog, ProgressInfoDialogFragment.TAG);
          // Allowing state loss lets the dialog change go through even after the activity state
          // has been saved.
          transaction.commitAllowingStateLoss();
          super.onPreExecute();
        }

        @Override
        protected MapExtent doInBackground(String... address) {
          MapExtent mapExtent = null;
          AMLDatabase database = AMLDatabase.getInstance();

          // Finds the primary keys of rows whose address matches exactly; sqlEscapeString quotes
          // the value and doubles embedded quotes, so the address a'b becomes the clause adr_les =
          // 'a''b'.
          List<Long> entityIds = database.getLongColumnValues(WYDZ_POL_TABLE, "PK_UID",
                  String.format(Locale.ENGLISH, "%s = %s", FOREST_ADDRESS_COLUMN, DatabaseUtils.sqlEscapeString(address[0])));

          if (!entityIds.isEmpty()) {
            // When several rows share the address, only the first one is used.
            Long entity = entityIds.get(0);
            // The extent is converted from the table's coordinate system to the selected map
            // system; a null result means no extent was found.
            mapExtent = database.getGeometryExtentWithMinExtent(WYDZ_POL_TABLE, entity,
                    database.getLayerCrs(WYDZ_POL_TABLE), AppProperties.getInstance().getSelectedMapCrs());

            if (mapExtent != null) {
              // The map extent is set here on the background thread, so onPostExecute only handles
              // the dialog and the not-found message.
              MapComponent.getInstance().setMapExtent(mapExtent, -1.0);
            }

          }
          return mapExtent;
        }

        @Override
        protected void onPostExecute(MapExtent mapExtent) {
          // Once the activity is finishing, nothing more is done, and the progress dialog is left
          // as it is.
          if (isFinishing()) {
            return;
          }
          FragmentManager fragmentManager = getSupportFragmentManager();
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          Fragment progressInfo = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
          if (progressInfo != null) {
            transaction.remove(progressInfo);
          }
          transaction.commitAllowingStateLoss();

          // A cancelled task, or an address with no matching row or extent, ends with a not-found
          // toast.
          if (isCancelled() || mapExtent == null) {
            Toast.makeText(MLasLiteMainActivity.this, R.string.message_search_subarea_item_not_found, Toast.LENGTH_LONG).show();
            return;
          }
          super.onPostExecute(mapExtent);
        }
      }.execute(data.getExtras().getString(ADDRESS_FORREST));

    } else if (requestCode == SKETCHES_SHOW_MAP_POSITION) {
      // The sketch id is passed on by local broadcast only when the result carries it;
      // getLongExtra yields -1 if the value is not a long.
      if (data != null && data.hasExtra("sketchesMapExtent")) {
        Intent showSketchIntent = new Intent("forrest:showSktech");
        showSketchIntent.putExtra("sketchMapToolSketchId", data.getLongExtra("sketchesMapExtent", -1));
        getMapComponent().getLocalBroadcastManager().sendBroadcast(showSketchIntent);
      }
    } else if (requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST) {
      // A vector layer added through the underlay settings takes effect when the map renderer is
      // reloaded.
      if (resultCode == Activity.RESULT_OK) {
        mapView.loadMapRenderer();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The fire component is re-registered only if onCreate created it; the receiver registered
    // here is unregistered in onPause.
    if (firePositionsMapComponent != null) {
      firePositionsMapComponent.reRegister();
    }

    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(fireMapComponentBroadcastReceiver, new IntentFilter(
            "fireSyncStateFinishAction"));
  }


  @Override
  protected void onPause() {
    // Recycling here is the counterpart of the reRegister call in onResume.
    if (firePositionsMapComponent != null) {
      firePositionsMapComponent.recycle();
    }
    super.onPause();
    // The update receiver exists only after an update check has run in onStart.
    if (updateReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(fireMapComponentBroadcastReceiver);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The backup and the outdated meta database check run before super.onCreate, so both finish
    // before any base class setup.
    triggerMeasurementsDataBackup();

    final String metaDbPath = AppProperties.getInstance().getMetaDbPath();
    // A meta database with a user version below 9 is deleted together with any file named
    // MapNum.ttf in the app files directory; the database is opened read-only just to read the
    // version.
    if (new File(metaDbPath).exists()) {
      SQLiteDatabase metaDatabase = SQLiteDatabase.openDatabase(metaDbPath, null, SQLiteDatabase.OPEN_READONLY);
      if (metaDatabase.getVersion() == 0 || metaDatabase.getVersion() < 9) {
        // outdated meta database is removed together with the map font
        SQLiteDatabase.deleteDatabase(new File (metaDbPath));
        for (File fontFile : getFilesDir().listFiles()){
          if(fontFile.getName().equals("MapNum.ttf")){
            fontFile.delete();
          }
        }
      }

    }

    super.onCreate(savedInstanceState);

    // Both helpers are built after super.onCreate from the map view and map component;
    // initializeMapComponents and onMapLoaded use them without null checks.
    subareaSearchResultHandler = new SubareaInfoSearchResultHandler(getMapView());
    subareaSearchResultHandler.onCreate(savedInstanceState);

    firePositionsMapComponent = new FirePositionsMapComponent(mapView, getMapComponent(), savedInstanceState);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (subareaSearchResultHandler != null) {
      subareaSearchResultHandler.onDestroy();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Both helpers write their state into the bundle that onCreate later passes back to them.
    if (firePositionsMapComponent != null) {
      firePositionsMapComponent.onSaveInstanceState(outState);
    }

    if (subareaSearchResultHandler != null) {
      subareaSearchResultHandler.onSaveInstanceState(outState);
    }
  }

  @Override
  protected void showSettings(String projectName, boolean isReloadData) {
    // Settings open with request code 1, which onActivityResult handles; CLEAR_TOP brings an
    // existing settings screen in the task forward by closing the activities above it.
    Intent intentForrestSelection = new Intent(this,
            MLasLiteSettingsActivity.class);
    intentForrestSelection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Project extras are added only for a non-empty project name.
    if (!StringUtils.isNullOrEmpty(projectName)) {
      intentForrestSelection.putExtra("DownloadedProjectUri", projectName);
      intentForrestSelection.putExtra("DownloadedProjectIsUpdate", isReloadData);
    }
    startActivityForResult(intentForrestSelection, 1);
  }

  @Override
  public void initializeMapComponents() {
    super.initializeMapComponents();
    // Search selection data is prepared after the base class has set up the map components.
    subareaSearchResultHandler.prepareSelectionData();
  }

  @Override
  public void onMapLoaded(boolean mapUpdated) {
    // Startup help is considered only when the map data was updated.
    if (mapUpdated) {
      showStartupHelpData();
    }
    subareaSearchResultHandler.updateForestSearchButtonSelection();
    // The fire component receives the SRID of the map's current reference system.
    firePositionsMapComponent.mapLoaded(getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());

    super.onMapLoaded(mapUpdated);
  }

  private void showStartupHelpData() {
    boolean doNotShowHelp = AppProperties.getInstance().getstartupNoDataDoNotShowHelpDialog();
    AMLDatabase database = AMLDatabase.getInstance();
    // Help appears only for an empty database while the user has not opted out; the tag check
    // stops a second copy from being added.
    if (database.isDbEmpty() && doNotShowHelp == false) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      if (fragmentManager.findFragmentByTag("StartupHelpDialog") == null) {
        try {
          FragmentTransaction transaction = fragmentManager.beginTransaction();
          StartupHelpDialog dialog = new StartupHelpDialog();
          transaction.add(dialog, "StartupHelpDialog");
          transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
          Log.e(TAG, "Activity already destroyed");
        }
      }
    }
  }

  public SubareaInfoSearchResultHandler getSubareaSearchResultHandler() {
    return subareaSearchResultHandler;
  }


  private void triggerNotesBackup() {
    // Backup starts once the milliseconds since the last backup reach the resource value parsed as
    // a long; with a value of 86400000 and a last backup at 1000, it starts from 86401000. A
    // non-numeric resource makes Long.valueOf throw.
    if (System.currentTimeMillis() - AppProperties.getInstance().getLastTimeStampOfAutoNotesBackup() >= Long.valueOf(getString(R.string.notes_auto_backup_time))) {
      Intent servicesIntent = new Intent(this, NotesAutoBackupService.class);
      // The notes database is looked for as notatki.sqlite in the current project's folder under
      // the projects path.
      File notesFile = new File(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName()),
              "notatki.sqlite");
      servicesIntent.putExtra("notesFilePath", notesFile.getAbsolutePath());
      startService(servicesIntent);
    }
  }

  private void triggerUpdate() {
      if(MLasLiteMainActivity.DISABLE_UPDATES)
          return;
    // No check is made in offline mode; otherwise a check runs only when the configured interval
    // has passed, auto check is on and a network is active.
    if (AppProperties.getInstance().getOfflineMode()) {
      return;
    } else if (System.currentTimeMillis() - AppProperties.getInstance().getLastTimeStampOfUpdateCheck() >= AppProperties.getInstance().getTimeOfUpdateCheck() &&
            AppProperties.getInstance().getAutoUpdateCheck() && isOnline()) {
      // The timestamp is stored before the package lookup, so even a failed lookup waits a full
      // interval before the next try.
      AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
      Intent updateIntent = new Intent(this, AppUpdateService.class);
      try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        ApkVersion version = new ApkVersion(pInfo.versionCode,
                getString(R.string.applicenseclient_app_version),
                getString(R.string.applicenseclient_app_code),
                getString(R.string.url_to_update_file));

        updateIntent.putExtra(ApkVersion.TAG, version);
        // The receiver is registered before the service starts, so it is already listening when
        // the service reports; each check replaces the receiver held in the field.
        updateReceiver = new UpdateResultReceiver();
        final IntentFilter updateFilter = new IntentFilter("broadcastUpdateKey");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);
        startService(updateIntent);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true when an active network is connected or connecting, and false when there is none.
   */
  private boolean isOnline() {
    ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

  /**
   * For an available update it sets the flag and shows the update dialog with the received
   * version, replacing any dialog under the same tag; no update clears the flag, and any other
   * state leaves it unchanged.
   */
  private class UpdateResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent != null) {
        if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_AVAILABLE)) {
          AppProperties.getInstance().setNewVersionAvailable(true);
          ApkVersion apkVersion = intent.getParcelableExtra(ApkVersion.TAG);
          Bundle bundle = new Bundle();
          bundle.putParcelable(ApkVersion.TAG, apkVersion);
          ApplicationUpdateAvailableDialog applicationUpdateAvailableDialog = new ApplicationUpdateAvailableDialog();
          applicationUpdateAvailableDialog.setArguments(bundle);
          FragmentManager fragmentManager = getSupportFragmentManager();
          FragmentTransaction transaction = fragmentManager.beginTransaction();

          Fragment progressInfo = fragmentManager.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
          if (progressInfo != null) {
            transaction.remove(progressInfo);
          }
          transaction.add(applicationUpdateAvailableDialog, ApplicationUpdateAvailableDialog.TAG);
          transaction.commitAllowingStateLoss();
        } else if (intent.getSerializableExtra("resultStateKey").equals(AppUpdateResult.UPDATE_NOT_AVAILABLE)) {
          AppProperties.getInstance().setNewVersionAvailable(false);
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean value = super.onCreateOptionsMenu(menu);
    // The bug report entry from the base menu is always hidden.
    MenuItem bugReportOption = menu.findItem(R.id.map_menu_bug_report);
    bugReportOption.setVisible(false);

    return value;
  }

  @Override
  protected int getMainLayoutResourceId() {
    return R.layout.geo_main_mlas_lite;
  }
}
