/*
 * Wraps the app's SharedPreferences, obtained through AppPreferences, in a process-wide singleton
 * of typed getters and setters, roughly one pair per persisted setting. initInstance must run once
 * before getInstance returns anything but null. initProperties then seeds defaults and the
 * projects directory, and changeProject derives and stores the per-project file paths that getters
 * such as getVectorDbPath return. Reads fall back to sentinel defaults (false, -1 or an empty
 * string) when a key is absent. The private put helpers skip the write when the stored value
 * already matches and commit synchronously otherwise; doubles are kept as raw long bits and string
 * arrays as one ';'-joined string.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;

public final class AppProperties {

    // -1 - invalid int value
    // defValue - should not be changed!
    private final static boolean defBooleanValue = false;
    private final static int defIntValue = -1;
    private final static int defDoubleValue = -1;
    private final static long defLongValue = -1;
    /**
     * Absent string keys read as "", so getString never yields null; for the same reason putString
     * of "" on an absent key writes nothing, because its comparison already matches.
     */
    private final static String defStringValue = "";

    private final static char ARRAY_DELIMITER = ':';
    public static final String VECTOR_DB_FILE = "vectors.sqlite";
    public static final String RASTER_DB_FILE = "rasters.sqlite";
    /**
     * Formatted with an index by getRasterDbPath(int), e.g. index 2 gives "rasters2.sqlite";
     * updateProjectProperties prefixes it with the project directory.
     */
    public static final String RASTER_DB_TEMPLATE = "rasters%d.sqlite";
    public static final String PROJECT_EXPORT_TIMESTAMP_FILE = "timestamp";
    public static final String PROJECT_LANGUAGE_KEY = "language_key";
    public static final String FIRST_LAUNCH_KEY = "first_launch_key";
    public static final String META_DB_FILE = "meta_db.sqlite";
    /**
     * Used as the name of the cache directory under each project's base path.
     */
    private static final String CACHE_FILE_PREFIX = "cache";
    /**
     * Subdirectory of the storage root that holds one directory per project; both initProperties
     * and updateProjectProperties build paths from it.
     */
    public static final String baseProjectsPath = "projects";
    /**
     * Sentinel that initProperties stores for selectedMapId; it equals defIntValue, so an absent
     * key reads the same as an unset one.
     */
    public static final int INVALID_MAP_ID = -1;
    public static final int INVALID_MAP_CRS = -1;

    /**
     * Names under which each setting is persisted. The string values, not the field names, are
     * what SharedPreferences stores, so editing a string orphans values already saved; some
     * strings differ from their field names and must stay as written.
     */
    private final class Key {

        // basic properties keys
        private final static String projectsPath = "projectsPath";
        private final static String metaDbPath = "metaDbPath";
        private final static String cachePath = "cachePath";
        private final static String vectorDbPath = "vectorDbPath";
        private final static String rasterDbPath = "rasterDbPath";
        private final static String rasterDbPathTemplate = "rasterDbPathTemplate";
        private final static String shapePath = "shapePath";
        private final static String baseFilePath = "baseFilePath";
        private final static String currentProjectName = "currentProjectName";
        private final static String appPath = "appPath";
        private final static String localizationEnabled = "localizationEnabled";
        private final static String gpsSource = "gpsSource";
        private final static String offlineMode = "offlineMode";
        private final static String positionTracking = "positionTracking";
        private final static String exteralStoragePath = "exteralStoragePath";
        private final static String invalidMapId = "invalidMapId";
        private final static String mapNeedsReload = "mapNeedsReload";
        private final static String measurementCharset = "measurementCharset";

        private final static String mapCenterX = "mapCenterX";
        private final static String mapCenterY = "mapCenterY";
        private final static String mapScale = "mapScale";

        private final static String mapExtentSrid = "mapExtentSrid";
        private final static String selectedMapId = "selectedMapId";
        private final static String selectedMapCrs = "selectedMapCrs";

        private final static String magnifierMagnification = "magnifierMagnification";
        private final static String magnifierVisibilityMode = "magnifierVisibilityMode";
        private final static String colorFilter = "colorFilter";
        private final static String backButtonMode = "backButtonMode";
        private final static String toolbarFrozen = "toolbarFrozen";
        private final static String toolbarOpenedSection = "toolbarOpenedSection";
        private final static String toolbarPreferSingleColumn = "toolbarPreferSingleColumn";

        private final static String toolbarShowTitles = "toolbarShowTitles";
        private final static String measurementToolLastMode = "measurementToolLastMode";
        private final static String measurementToolBeforeLastMode = "measurementToolBeforeLastMode";
        private final static String measurementToolVisibleInfoPanels = "measurementToolVisibleInfoPanels";
        private final static String startupNoDataDoNotShowHelpDialog = "startupNoDataDoNotShowHelpDialog";
        private final static String measurementToolLastRangeFinderAddress = "measurementToolLastRangeFinderAddress";
        private final static String lastAppManualSourceUrl = "lastAppManualSourceUrl";

        private final static String silpAddress = "silpAddress";
        private final static String silpPort = "silpPort";
        private final static String silpLogin = "silpLogin";
        private final static String silpRdlp = "silpRdlp";

        private final static String projectEpsg = "projectEpsg";
        private final static String projectProj4Def = "projectProj4Def";

        private final static String silpInspectorate = "silpInspectorate";
        private final static String silpDbName = "silpDbName";
        private final static String silpLastImportedProject = "silpLastImportedProject";
        private final static String tableNamesToRemoveDuringDbClear = "tableNamesToRemoveDuringDbClear";
        private final static String creatorNonLmnDownloadPath = "creatorNonLmnDownloadPath";
        private final static String silpLastImportedProjectIsUpdate = "silpLastImportedProjectIsUpdate";
        private final static String webgisLastImportedProject = "webgisLastImportedProject";
        private final static String webgisLastImportedProjectIsUpdate = "webgisLastImportedProjectIsUpdate";
        private final static String measurementAreaUnit = "measurementAreUnit";
        private final static String measurementLengthUnit = "measurementLengthUnit";
        private final static String measurementServerPassCredentials = "measurementServerPassCredentials";
        private final static String measurementServerLoginCredentials = "measurementServerLoginCredentials";
        private final static String projectPathIsRestarted = "projectPathIsRestarted";
        private final static String recommendationStartupHelp = "recommendationStartupHelp";
        private final static String mockGps = "mockGps";
        private final static String ignoreLowDiscSpace = "ignoreLowDiscSpace";

        // gps panel configuration

        // gpsInfoPanel - GPS panel visibility
        // gpsSpeedInfoPanel - additional gps speed informations - visibility in the gps panel
        private final static String gpsInfoPanel = "gpsInfoPanel";
        private final static String gpsSpeedInfoPanel = "gpsSpeedInfoPanel";

        // measurement tool settings
        private final static String measurementToolNotifications = "measurementToolNotifications";
        private final static String measurementToolGpsIntervalTime = "measurementToolGpsIntervalTime";
        private final static String measurementToolGpsPointsToAverage = "measurementToolGpsPointsToAverage";
        private final static String measurementToolGpsPdop = "measurementToolGpsPdop";
        private final static String measurementToolPersistentAttributes = "measurementToolPersistentAttributes";

        // updating app settings
        private final static String lastTimeStampOfUpdateCheck = "lastTimeStampOfUpdateCheck";
        private final static String timeOfUpdateCheck = "timeOfUpdateCheck";
        private final static String autoUpdateCheck = "autoUpdateCheck";
        private final static String newVersionAvailable = "newVersionAvailable";
        private final static String downloadPreviewWkt = "downloadPreviewWkt";
        private final static String downloadPreviewEpsg = "downloadPreviewEpsg";

        // automatic project backups
        private final static String lastTimeStampOfAutoNotesBackup = "lastTimeStampOfAutoNotesBackup";
        private final static String lastTimeStampOfMeasurementDataAutoBackup = "lastTimeStampOfMeasurementDataAutoBackup";

        private final static String lastChangelogVersion = "lastChangelogVersion";

        private final static String analyticsEnabled = "analyticsEnabled";
    }

    /**
     * Source of the SharedPreferences that every accessor reads and writes; assigned once in the
     * constructor.
     */
    private AppPreferences appPreferences;
    /**
     * Captured from the display metrics at construction and not refreshed afterwards.
     */
    private int screenDensityDpi;
    /**
     * Assigned only by initInstance.
     */
    private static AppProperties instance = null;
    /**
     * Fallback for getMeasurementCharset, read from the default_encoding string resource at
     * construction.
     */
    private String defaultCharset;

    /**
     * Returns null until initInstance has run.
     */
    public static synchronized AppProperties getInstance(){
        return instance;
    }

    /**
     * Registers on the underlying SharedPreferences, which holds listeners only weakly, so the
     * caller must keep its own reference for callbacks to keep arriving.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        appPreferences.getShared().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        appPreferences.getShared().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Creates the singleton at most once; a second call throws IllegalStateException rather than
     * replacing the existing instance. The application context is what reaches the constructor,
     * whatever context the caller passes.
     */
    public static synchronized void initInstance(Context context, String spPrefsName){
        if(context == null)
            throw new IllegalArgumentException("Context cannot be a null value");
        if(instance != null)
            throw new IllegalStateException("Instance was already initialized");

        instance = new AppProperties(context.getApplicationContext(), spPrefsName);
    }

    /**
     * Reads everything it needs from the context immediately; the context itself is not kept in a
     * field.
     */
    private AppProperties(Context context, String spPrefsName){
        appPreferences = AppPreferences.getInstance(context, spPrefsName);
        DisplayMetrics dMetr = context.getResources().getDisplayMetrics();
        screenDensityDpi = dMetr.densityDpi;
        defaultCharset = context.getString(R.string.default_encoding);
    }

    public int getDensityDpi(){
        return screenDensityDpi;
    }

    /**
     * Reads the EPSG code stored in the project's "prj" file.
     * Returns 0 when the project or the file does not exist or cannot be read.
     */
    public int getCrsForProject(String projectName) {
        // 0 is the result for a missing project directory, a missing or empty "prj" file, or an
        // I/O failure.
        int epsg = 0;
        File projectDir = new File(getProjectsPath(), projectName);
        if (projectDir.exists()) {
            File projectPrjFile = new File(projectDir, "prj");
            if (projectPrjFile.exists()) {
                FileReader fr = null;
                try {
                    fr = new FileReader(projectPrjFile);
                    // A single read of at most 64 chars is taken as the whole content, then parsed
                    // as a decimal integer, e.g. a file holding "2180" yields 2180.
                    char buffer[] = new char[64];
                    int readCount = fr.read(buffer);
                    if (readCount > 0) {
                        String epsgString = new String(buffer, 0, readCount);
                        epsg = Integer.valueOf(epsgString);
                    }
                } catch (IOException ioe) {
                    // silently ignoring
                } finally {
                    // Close failures are swallowed so the parsed value is still returned.
                    try {
                        if (fr != null) {
                            fr.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }

        return epsg;
    }

    public int getBackButtonMode() {
        return getInt(Key.backButtonMode);
    }

    public String getCachePath() {
        return getString(Key.cachePath);
    }

    public String getBaseFilePath() {
        return getString(Key.baseFilePath);
    }

    public String getVectorDbPath() {
        return getString(Key.vectorDbPath);
    }

    public String getMetaDbPath() {
        return getString(Key.metaDbPath);
    }

    public String getRasterDbPath() {
        return getRasterDbPath(0);
    }

    /**
     * Index 0 or any negative index returns the base raster database path. A positive index
     * formats the stored template, e.g. "/sd/projects/p1/rasters%d.sqlite" with index 3 gives
     * "/sd/projects/p1/rasters3.sqlite". Both values are set only by changeProject; before that
     * the template is "", and formatting it returns "".
     */
    public String getRasterDbPath(int index) {
        if (index > 0) {
            return String.format(Locale.getDefault(),
                    getString(Key.rasterDbPathTemplate),
                    index);
        }
        return getString(Key.rasterDbPath);
    }

    /**
     * Delegates to AppPreferences, unlike getCachePath, which returns the per-project cache path
     * saved by changeProject.
     */
    public File getCacheDir() {
        return appPreferences.getCacheDir();
    }

    public int getGpsSource() {
        return getInt(Key.gpsSource);
    }

    public boolean getLocalizationEnabled() {
        return getBoolean(Key.localizationEnabled);
    }

    public boolean getOfflineMode() {
        return getBoolean(Key.offlineMode);
    }

    public boolean getPositionTracking() {
        return getBoolean(Key.positionTracking);
    }

    /**
     * All primitive reads go through these helpers, so every absent key yields the same sentinel:
     * false, -1 or "".
     */
    private boolean getBoolean(String key) {
        return appPreferences.getShared().getBoolean(key, defBooleanValue);
    }

    private int getInt(String key) {
        return appPreferences.getShared().getInt(key, defIntValue);
    }

    /**
     * The -1 default matches the coordinate value that setLastMapPlacement refuses to save.
     */
    private float getFloat(String key){
        return appPreferences.getShared().getFloat(key, -1);
    }

    /**
     * Doubles are stored as the long holding their bit pattern, because SharedPreferences has no
     * double type; an absent key decodes to -1.0.
     */
    private double getDouble(String key){
        return Double.longBitsToDouble(appPreferences.getShared().getLong(key, Double.doubleToLongBits(-1d)));
    }

    /**
     * Raw bits keep the exact value, so a scale such as 1234.56789 survives the round trip,
     * whereas a float would round it. Writes only into the caller's editor; the caller must
     * commit.
     */
    private void putDouble(SharedPreferences.Editor sp, String key, double value){
        sp.putLong(key, Double.doubleToRawLongBits(value));
    }

    /**
     * True only once both selectedMapId and selectedMapCrs hold something other than -1.
     * initProperties seeds both with -1, so the result stays false until both setters have stored
     * real values.
     */
    public boolean mapPropertiesInitialized() {
        return (getInt(Key.selectedMapId) != INVALID_MAP_ID) && (getInt(Key.selectedMapCrs) != INVALID_MAP_CRS);
    }

    /**
     * Throws instead of returning the sentinel, so callers should check mapPropertiesInitialized
     * first; an absent key also reads -1 and throws.
     */
    public int getSelectedMapId() {
        int selectedMapId = getInt(Key.selectedMapId);

        if (INVALID_MAP_ID == selectedMapId) {
            throw new IllegalStateException("Map id was not yet set");
        }

        return selectedMapId;
    }

    public int getSelectedMapCrs() {
        int selectedMapCrs = getInt(Key.selectedMapCrs);

        if (INVALID_MAP_CRS == selectedMapCrs) {
            throw new IllegalStateException("Map crs was not yet set");
        }

        return selectedMapCrs;
    }

    private String getString(String key) {
        return appPreferences.getShared().getString(key, defStringValue);
    }

    private long getLong(String key) {
        return appPreferences.getShared().getLong(key, defLongValue);
    }

    /**
     * Decodes the ';'-joined form written by putStringSet(String, String[]). "A;B" gives
     * ["A","B"], an empty stored string gives a one-element array holding "" (String.split keeps
     * it), and the literal text "null" gives null.
     */
    private String[] getStringSet(String key){
        String stringValue = appPreferences.getShared().getString(key, defStringValue);
        String[] array = stringValue.split(";");
        if(array.length == 1 && array[0].equals("null"))
            return null;
        else
            return array;
    }

    public String getCurrentProjectName() {
        return getString(Key.currentProjectName);
    }

	public String getAppPath() {
		return getString(Key.appPath);
	}

	public String getProjectsPath() {
		return getString(Key.projectsPath);
	}

    /**
     * Returns -1 when no center has been saved.
     */
    public float getLastMapCenterX() {
        return getFloat(Key.mapCenterX);
    }

    public float getLastMapCenterY() {
        return getFloat(Key.mapCenterY);
    }

    public double getLastMapScale() {
        return getDouble(Key.mapScale);
    }

    /**
     * Reads the mapScale key as a float, which only matches an entry written with putFloat, not
     * the long-bit form that setLastMapScale and setLastMapPlacement write.
     */
    public double getOldMapScale() {
        return getFloat(Key.mapScale);
    }

    public int getLastMapSrid() {
        return getInt(Key.mapExtentSrid);
    }

    public int getMagnifierMagnification() {
        return getInt(Key.magnifierMagnification);
    }

    public int getMagnifierVisibilityMode() {
        return getInt(Key.magnifierVisibilityMode);
    }

    public int getColorFilter() {
        return getInt(Key.colorFilter);
    }

    public boolean getToolbarFrozen() {
        return getBoolean(Key.toolbarFrozen);
    }

    public String getToolbarOpenedSection() {
        return getString(Key.toolbarOpenedSection);
    }

    public boolean getToolbarPreferSingleColumn() {
        return getBoolean(Key.toolbarPreferSingleColumn);
    }

    public boolean getToolbarShowTitles() {
        return getBoolean(Key.toolbarShowTitles);
    }

    public boolean getstartupNoDataDoNotShowHelpDialog() {
        return getBoolean(Key.startupNoDataDoNotShowHelpDialog);
    }

    public String getMeasurementToolLastMode() {
        return getString(Key.measurementToolLastMode);
    }

    public String getMeasurementToolBeforeLastMode() {
        return getString(Key.measurementToolBeforeLastMode);
    }

    /**
     * May return null or a single empty string rather than an empty array; see getStringSet.
     */
    public String[] getMeasurementToolVisibleInfoPanels() {
        return getStringSet(Key.measurementToolVisibleInfoPanels);
    }

    public String getmeasurementToolLastRangeFinderAddress() {
        return getString(Key.measurementToolLastRangeFinderAddress);
    }

    public String getLastAppManualSourceUrl() {
        return getString(Key.lastAppManualSourceUrl);
    }

    public String getMeasurementAreaUnit(){
        return getString(Key.measurementAreaUnit);
    }

    public String getMeasurementLengthUnit(){
        return getString(Key.measurementLengthUnit);
    }

    public String getMeasurementServerPassCredentials(){
        return getString(Key.measurementServerPassCredentials);
    }

    public String getMeasurementServerLoginCredentials(){
        return getString(Key.measurementServerLoginCredentials);
    }

    public void setExternalStoragePath(String externalStoragePath){
        putString(Key.exteralStoragePath, externalStoragePath);
    }

    public String getExternalStoragePath(){
        return getString(Key.exteralStoragePath);
    }

    public boolean getInvalidMapId(){
        return getBoolean(Key.invalidMapId);
    }

    public void setInvalidMapId(boolean reload){
        putBoolean(Key.invalidMapId, reload);
    }

    public boolean getMapNeedsReload(){
        return getBoolean(Key.mapNeedsReload);
    }

    public boolean getPersistentAttributes(){
        return getBoolean(Key.measurementToolPersistentAttributes);
    }

    public void setPersistentAttributes(boolean value){
        putBoolean(Key.measurementToolPersistentAttributes, value);
    }

    public void setMapNeedsReload(boolean reload){
        putBoolean(Key.mapNeedsReload, reload);
    }

    public void setProjectPathIsRestarted(boolean isRestarted){
        putBoolean(Key.projectPathIsRestarted, isRestarted);
    }

    /**
     * Boxes the primitive read, so the result is never null.
     */
    public Boolean getProjectPathIsRestarted(){
        return getBoolean(Key.projectPathIsRestarted);
    }

    /**
     * Passes -1 as the CRS, so the project's existing "prj" file is read rather than written.
     */
    public void changeProject(Context context, String projectName){
        updateProjectProperties(projectName, -1);
    }

    /**
     * A projectCrs above 0 is written to the project's "prj" file and stored; 0 or less means it
     * is read from that file instead.
     */
    public void changeProject(Context context, String projectName, int projectCrs){
        updateProjectProperties(projectName, projectCrs);
    }

    /**
     * Creates the project directory if missing and stores every path derived from it. With storage
     * root "/sd/app" and project "p1" it stores baseFilePath "/sd/app/projects/p1", plus
     * vectors.sqlite, rasters.sqlite, meta_db.sqlite, the rasters%d.sqlite template and the cache
     * directory, all under that path. A null name commits an empty editor and changes nothing.
     */
    private void updateProjectProperties(String projectName, int projectCrs){
        final SharedPreferences sp = appPreferences.getShared();
        final SharedPreferences.Editor spe = sp.edit();
        if(projectName != null) {
            // With a null default, an absent key hands File(String, String) a null parent, which
            // yields the relative path "projects".
            String extStorageDir = sp.getString(Key.exteralStoragePath, null);
            File projectsDir = new File(extStorageDir, baseProjectsPath);
            File projectDir = new File (projectsDir, projectName);
            if(!projectDir.exists()){
                projectDir.mkdirs();
            }
            File projectPrjFile = new File (projectDir, "prj");
            // A positive CRS overrides the file; otherwise the file's current EPSG is reused and
            // stored.
            if(projectCrs > 0){
                EPSGProjectHelper.writeProjectEpsg(projectCrs, projectPrjFile);
            } else {
                projectCrs = EPSGProjectHelper.readProjectEpsg(projectPrjFile);
            }
            spe.putInt(Key.projectEpsg, projectCrs);
            String baseProjectPath = projectDir.getAbsolutePath();

            // These puts go into spe and are written only at the final commit.
            spe.putString(Key.baseFilePath, baseProjectPath);
            spe.putString(Key.currentProjectName, projectName);
            spe.putString(Key.projectsPath, projectsDir.getAbsolutePath());

			File vectorsDbFile = new File(baseProjectPath, VECTOR_DB_FILE);
			File rasterDbFile = new File(baseProjectPath, RASTER_DB_FILE);
			File metaDbFile = new File(baseProjectPath, META_DB_FILE);
			File cacheDir = new File(baseProjectPath, CACHE_FILE_PREFIX);

			// Each set* call goes through putString, which opens and commits its own editor
			// immediately. These paths are therefore saved before the values batched in spe, and a
			// reader between the two commits sees the new database paths alongside the previous
			// baseFilePath and currentProjectName.
			setMetaDbPath(metaDbFile.getAbsolutePath());
			setVectorDbPath(vectorsDbFile.getAbsolutePath());
			setRasterDbPath(rasterDbFile.getAbsolutePath());
			setRasterDbTemplate(baseProjectPath + File.separator + RASTER_DB_TEMPLATE);
			setCachePath(cacheDir.getAbsolutePath());

		}
        // Writes projectEpsg, baseFilePath, currentProjectName and projectsPath in one synchronous
        // commit.
        spe.commit();
    }


    /**
     * Takes the storage root from ContextFileHelper.getRootDir with its flag set to true.
     */
    public void initProperties(Context context) {
        File rootDir = ContextFileHelper.getRootDir(context, true);
        initProperties(context, rootDir);
    }

    /**
     * Seeds defaults only for keys not yet present, leaving stored values alone, and creates the
     * projects directory under rootDir. It can run on every start because almost every write is
     * guarded by contains().
     */
    public void initProperties(Context context, File rootDir){

        final SharedPreferences sp = appPreferences.getShared();
        final SharedPreferences.Editor spe = sp.edit();

        // Unlike the other keys, shapePath is overwritten on every call.
        spe.putString(Key.shapePath, Environment.getExternalStorageDirectory() + "/shape/shape/");

        if(!sp.contains(Key.localizationEnabled))
            spe.putBoolean(Key.localizationEnabled, false);

        if(!sp.contains(Key.positionTracking))
            spe.putBoolean(Key.positionTracking, true);
        
        if(!sp.contains(Key.backButtonMode))
            spe.putInt(Key.backButtonMode, 0);
            
		if(!sp.contains(Key.magnifierMagnification))
			spe.putInt(Key.magnifierMagnification, 2);
		
        // An absent mode and a stored 0 both become 1, so mode 0 does not survive initialization.
        if(!sp.contains(Key.magnifierVisibilityMode)) {
            spe.putInt(Key.magnifierVisibilityMode, 1);
        } else if(sp.getInt(Key.magnifierVisibilityMode, -1) == 0) {
            spe.putInt(Key.magnifierVisibilityMode, 1);
        }
        
        // -1 marks that no update check has happened yet.
        if(!sp.contains(Key.lastTimeStampOfUpdateCheck))
            spe.putLong(Key.lastTimeStampOfUpdateCheck, -1);

        if(!sp.contains(Key.autoUpdateCheck))
            spe.putBoolean(Key.autoUpdateCheck, true);

        // 1000 ms * 60 * 60 * 24 * 7 = 604,800,000 ms between checks.
        if(!sp.contains(Key.timeOfUpdateCheck))
            spe.putLong(Key.timeOfUpdateCheck, 1000L * 60L * 60L * 24L * 7L); // 1 week

        if(!sp.contains(Key.toolbarPreferSingleColumn))
            spe.putBoolean(Key.toolbarPreferSingleColumn, true);

        if(!sp.contains(Key.toolbarShowTitles))
            spe.putBoolean(Key.toolbarShowTitles, true);

        if(!sp.contains(Key.measurementToolGpsIntervalTime))
            spe.putInt(Key.measurementToolGpsIntervalTime, 3);

        if(!sp.contains(Key.measurementToolGpsPointsToAverage))
            spe.putInt(Key.measurementToolGpsPointsToAverage, 10);

        if(!sp.contains(Key.measurementToolGpsPdop))
            spe.putFloat(Key.measurementToolGpsPdop, 5);

        // Stored through the array overload, so the value is the joined string "VIBRATE;SOUND",
        // committed immediately rather than through spe.
        if(!sp.contains(Key.measurementToolNotifications)){
            String[] defaultNotifications = new String[]{
                    "VIBRATE",
                    "SOUND"
            };
            putStringSet(Key.measurementToolNotifications, defaultNotifications);
        }

        if(!sp.contains(Key.measurementToolVisibleInfoPanels)){
            // An empty array is stored as "", which getStringSet later returns as a single empty
            // string.
            putStringSet(Key.measurementToolVisibleInfoPanels, new String[]{});
        }

        if(!sp.contains(Key.selectedMapId))
            spe.putInt(Key.selectedMapId, INVALID_MAP_ID);

        if(!sp.contains(Key.selectedMapCrs))
            spe.putInt(Key.selectedMapCrs, INVALID_MAP_CRS);

        if(!sp.contains(Key.projectPathIsRestarted))
            spe.putBoolean(Key.projectPathIsRestarted, false);

        if(!sp.contains(Key.gpsInfoPanel))
            spe.putBoolean(Key.gpsInfoPanel, true);

        // Only an existing value is normalized: "ha" in any case becomes AreaUnits.HECTARE's
        // string and "m2" becomes AreaUnits.SQ_METER's. Other values stay, and an absent key stays
        // absent. The defaults passed to getString never apply because contains() already holds.
        if(sp.contains(Key.measurementAreaUnit)){
            if(sp.getString(Key.measurementAreaUnit, "ha").equalsIgnoreCase("ha")){
                spe.putString(Key.measurementAreaUnit, AreaUnits.HECTARE.toString());
            } else if(sp.getString(Key.measurementAreaUnit, "m2").equalsIgnoreCase("m2")){
                spe.putString(Key.measurementAreaUnit, AreaUnits.SQ_METER.toString());
            }
        }

        if(!sp.contains(Key.measurementLengthUnit)){
            spe.putString(Key.measurementLengthUnit, LengthUnits.METER.toString());
        }

        // The root is stored only the first time; later calls keep that path even if rootDir
        // changes, while projectsDir below is still built from the current rootDir.
        if(!sp.contains(Key.exteralStoragePath)){
            spe.putString(Key.exteralStoragePath, rootDir.getAbsolutePath());
        }

        File projectsDir = new File(rootDir, baseProjectsPath);
        if(!projectsDir.exists()){
            projectsDir.mkdirs();
        }
        if(!sp.contains(Key.projectsPath)){
            spe.putString(Key.projectsPath, projectsDir.getAbsolutePath());
        }

        // Uses the Set overload, so this key holds a native string set;
        // addTableNameToRemoveDuringDbClear depends on it existing.
        if(!sp.contains(Key.tableNamesToRemoveDuringDbClear)){
            putStringSet(Key.tableNamesToRemoveDuringDbClear, new HashSet<String>());
        }

        // Analytics default to on unless the manifest's application meta-data sets
        // firebase_analytics_collection_deactivated to true; Bundle.getBoolean yields false for a
        // missing entry. When enabled is false, putBoolean sees an equal default and writes
        // nothing, so the key stays absent and this check runs again on the next call.
        if (!sp.contains(Key.analyticsEnabled)) {
            try {
                boolean enabled = true;
                ApplicationInfo ai = context.getPackageManager().
                        getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null && bundle.getBoolean("firebase_analytics_collection_deactivated")) {
                    enabled = false;
                }

                setAnalyticsEnabled(enabled);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Commits the batched defaults synchronously; the string-set and analytics values were
        // already committed separately.
        spe.commit();
    }

    /**
     * True once changeProject has stored a non-empty baseFilePath; initProperties alone never sets
     * that key.
     */
    public boolean propertiesInitialized(){
        return !getBaseFilePath().isEmpty();
    }

    /**
     * Each put helper reads first and returns when the stored value, or the default for an absent
     * key, already equals the new one. As a result, writing false, -1 or "" to an absent key
     * leaves it absent, and contains() still reports false.
     */
    private void putBoolean(String key, boolean value){
        if(getBoolean(key) == value)
            return;

        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putBoolean(key, value);
        // commit() blocks until the value is written, so it is persisted when the setter returns.
        spe.commit();
    }
    
    private void putInt(String key, int value){
        if(getInt(key) == value)
            return;

        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putInt(key, value);
        spe.commit();
    }

    /**
     * Compares floats with exact ==.
     */
    private void putFloat(String key, float value){
        if(getFloat(key) == value)
            return;

        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putFloat(key, value);
        spe.commit();
    }

    /**
     * Has no equality check; every call commits.
     */
    private void putStringSet(String key, Set<String> value){
        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putStringSet(key, value);
        spe.commit();
    }

    /**
     * Returns null when the key is absent; the returned set must not be modified in place.
     */
    private Set<String> getStringSetAsSet(String key){
        return appPreferences.getShared().getStringSet(key, null);
    }

    private void putString(String key, String value){
        if(StringUtils.equals(getString(key), value))
            return;

        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putString(key, value);
        spe.commit();
    }

    private void putLong(String key, long value){
        if(getLong(key) == value)
            return;

        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putLong(key, value);
        spe.commit();
    }

    /**
     * Joins the non-empty entries with ';' and drops the trailing separator, e.g. {"A", "", null,
     * "B"} becomes "A;B". A null or empty array, or one whose entries are all empty, stores "". An
     * entry containing ';' reads back as several items. Always commits, even when the value is
     * unchanged.
     */
    private void putStringSet(String key, String[] value){
        String stringValue = "";
        if(value != null && value.length > 0){
            final StringBuilder sb = new StringBuilder();
            for(String v: value){
                if(!StringUtils.isNullOrEmpty(v)) {
                    sb.append(v).append(";");
                }
            }
            if(sb.length() > 0) {
                // Removes only the final ';' that follows the last kept entry.
                sb.replace(sb.length()-1, sb.length(), "");
            }
            stringValue = sb.toString();
        }

        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putString(key, stringValue);
        spe.commit();
    }

    public String getSilpAddress() {
        return getString(Key.silpAddress);
    }

    public int getSilpPort() {
        return getInt(Key.silpPort);
    }

    public String getSilpLogin(){

        return getString(Key.silpLogin);
    }

    public String getSilpRdlp(){
        return getString(Key.silpRdlp);
    }

    public int getProjectEpsg() {
        return getInt(Key.projectEpsg);
    }

    public String getProjectProj4Def() {
        return getString(Key.projectProj4Def);
    }

    public void setProjectProj4Def(String proj4) {
        putString(Key.projectProj4Def, proj4);
    }

    public int getSilpInspectorate(){
        return getInt(Key.silpInspectorate);

    }
    public String getSilpDbName(){
        return getString(Key.silpDbName);
    }

    public String getSilpLastImportedProject() {
        return getString(Key.silpLastImportedProject);
    }

    public String getCreatorNonLmnDownloadPath() {
        return getString(Key.creatorNonLmnDownloadPath);
    }

    public Set<String> getTableNamesToRemoveDuringDbClear(){
        return getStringSetAsSet(Key.tableNamesToRemoveDuringDbClear);
    }

    public boolean getSilpLastImportedProjectIsUpdate() {
        return getBoolean(Key.silpLastImportedProjectIsUpdate);
    }

    public String getWebgisLastImportedProject() {
        return getString(Key.webgisLastImportedProject);
    }

    public boolean getWebgisLastImportedProjectIsUpdate() {
        return getBoolean(Key.webgisLastImportedProjectIsUpdate);
    }

    /**
     * An absent or empty stored charset falls back to defaultCharset from the resources.
     */
    public String getMeasurementCharset() {
        String charset = getString(Key.measurementCharset);
        return StringUtils.isNullOrEmpty(charset) ? defaultCharset:charset;
    }

    // updating app settings

    public long getLastTimeStampOfUpdateCheck() {
        return getLong(Key.lastTimeStampOfUpdateCheck);
    }

    public void setLastTimeStampOfUpdateCheck(long timeStampMillis) {
        putLong(Key.lastTimeStampOfUpdateCheck, timeStampMillis);
    }

    public long getTimeOfUpdateCheck() {
        return getLong(Key.timeOfUpdateCheck);
    }

    public void setTimeOfUpdateCheck(long timeMillis) {
        putLong(Key.timeOfUpdateCheck, timeMillis);
    }

    /**
     * True only when the stored setting is on and AppFeatures reports app updates as ENABLED; a
     * disabled feature overrides the preference without changing what is stored.
     */
    public boolean getAutoUpdateCheck() {
        return getBoolean(Key.autoUpdateCheck)
                && AppFeatures.getInstance().stateOfAppUpdates().equals(AppFeatureState.ENABLED);
    }

    public void setAutoUpdateCheck(boolean value) {
        putBoolean(Key.autoUpdateCheck, value);
    }

    public boolean getNewVersionAvailable() {
        return getBoolean(Key.newVersionAvailable);
    }

    public void setNewVersionAvailable(boolean newVersionAvailable) {
        putBoolean(Key.newVersionAvailable, newVersionAvailable);
    }
    
    public void setAppPath(String appPath) {
        putString(Key.appPath, appPath);
    }
    
    public void setBackButtonMode(int backButtonMode){
        putInt(Key.backButtonMode, backButtonMode);
    }

    /**
     * Private: only updateProjectProperties sets the derived database and cache paths.
     */
    private void setVectorDbPath(String basePath){
        putString(Key.vectorDbPath, basePath);
    }

    private void setMetaDbPath(String basePath){
        putString(Key.metaDbPath, basePath);
    }

    private void setCachePath(String basePath){
        putString(Key.cachePath, basePath);
    }

    private void setRasterDbPath(String basePath){
        putString(Key.rasterDbPath, basePath);
    }

    private void setRasterDbTemplate(String template){
        putString(Key.rasterDbPathTemplate, template);
    }

    public void setOfflineMode(boolean offlineMode) {
        putBoolean(Key.offlineMode, offlineMode);
    }

    public void setPositionTracking(boolean positionTracking) {
        putBoolean(Key.positionTracking, positionTracking);
    }

    public void setLocalizationEnabled(boolean gpsEnabled) {
        putBoolean(Key.localizationEnabled, gpsEnabled);
    }

    public void setGpsSource(int gpsSource) {
        putInt(Key.gpsSource, gpsSource);
    }

    public void setSelectedMapId(int selectedMapId) {
        putInt(Key.selectedMapId, selectedMapId);
    }

    public void setSelectedMapCrs(int selectedMapCrs) {
        putInt(Key.selectedMapCrs, selectedMapCrs);
    }

    /**
     * Skips the whole save when both coordinates are exactly -1, the value getFloat returns for an
     * absent center. Centers are narrowed to float, the scale keeps full double precision, and all
     * four values share one commit.
     */
    public void setLastMapPlacement(double lastMapCenterX, double lastMapCenterY, double lastMapScale, int lastEpsgCode) {
        if (Double.valueOf(-1d).equals(lastMapCenterX) && Double.valueOf(-1d).equals(lastMapCenterY)) {
            return;
        }
        
        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putFloat(Key.mapCenterX, (float) lastMapCenterX);
        spe.putFloat(Key.mapCenterY, (float) lastMapCenterY);
        putDouble(spe, Key.mapScale, lastMapScale);
        spe.putInt(Key.mapExtentSrid, lastEpsgCode);
        spe.commit();
    }

    /**
     * Same -1 guard; scale and SRID are left untouched.
     */
    public void setLastMapPlacement(double lastMapCenterX, double lastMapCenterY) {
        if (Double.valueOf(-1d).equals(lastMapCenterX) && Double.valueOf(-1d).equals(lastMapCenterY)) {
            return;
        }

        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putFloat(Key.mapCenterX, (float) lastMapCenterX);
        spe.putFloat(Key.mapCenterY, (float) lastMapCenterY);
        spe.commit();
    }

    /**
     * Has no guard; -1 is stored like any other scale.
     */
    public void setLastMapScale(double lastMapScale){
        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        putDouble(spe, Key.mapScale, lastMapScale);
        spe.commit();
    }

    public void setMagnifierMagnification(int magnification) {
        putInt(Key.magnifierMagnification, magnification);
    }

    public void setMagnifierVisibilityMode(int visibilityMode) {
        putInt(Key.magnifierVisibilityMode, visibilityMode);
    }

    public void setColorFilter(int color) {
        putInt(Key.colorFilter, color);
    }

    public void setToolbarFrozen(boolean frozen) {
        putBoolean(Key.toolbarFrozen, frozen);
    }

    public void setToolbarOpenedSection(String toolbarOpenedSection) {
        putString(Key.toolbarOpenedSection, toolbarOpenedSection);
    }

    public void setToolbarPreferSingleColumn(boolean singleColumnLayout) {
        putBoolean(Key.toolbarPreferSingleColumn, singleColumnLayout);
    }

    public void setToolbarShowTitles(boolean toolbarShowTitles) {
        putBoolean(Key.toolbarShowTitles, toolbarShowTitles);
    }

    public void setStartupNoDataDoNotShowHelpDialog(boolean checked) {
        putBoolean(Key.startupNoDataDoNotShowHelpDialog, checked);
    }

    /**
     * Moves the previous mode into before-last only when the mode changes, ignoring case. With
     * last "AREA", setting "LINE" stores before-last "AREA" and last "LINE". Setting "area" over
     * "AREA" keeps before-last, but last becomes "area" because putString compares
     * case-sensitively. lastMode must be non-null.
     */
    public void setMeasurementToolLastMode(String lastMode) {
        String currentLastMode = getString(Key.measurementToolLastMode);
        if(!lastMode.equalsIgnoreCase(currentLastMode)){
            putString(Key.measurementToolBeforeLastMode, currentLastMode);
        }

        putString(Key.measurementToolLastMode, lastMode);
    }

    /**
     * Joined with ';' by the array overload; null or empty input stores "".
     */
    public void setMeasurementToolVisibleInfoPanels(String[] panels){
        putStringSet(Key.measurementToolVisibleInfoPanels, panels);
    }

    public void setMeasurementToolLastRangeFinderAddress(String rangeFinderAddress) {
        putString(Key.measurementToolLastRangeFinderAddress, rangeFinderAddress);
    }

    public void setLastAppManualSourceUrl(String lastAppManualSourceUrl) {
        putString(Key.lastAppManualSourceUrl, lastAppManualSourceUrl);
    }

    public void setSilpAddress(String address) {
        putString(Key.silpAddress, address);
    }

    public void setSilpPort(int port) {
        putInt(Key.silpPort, port);
    }

    public void setSilpLogin(String login) {
        putString(Key.silpLogin, login);
    }

    public void setSilpRdlp(String rdlpId){
        putString(Key.silpRdlp, rdlpId);
    }

    /**
     * Unboxed for putInt, so a null id throws NullPointerException.
     */
    public void setSilpInspectorate(Integer inspectorateId){
        putInt(Key.silpInspectorate, inspectorateId);
    }

    public void setSilpDbName(String dbName){
        putString(Key.silpDbName, dbName);

    }

    public void setSilpLastImportedProject(String lastImportedProject) {
        putString(Key.silpLastImportedProject, lastImportedProject);
    }

    public void setSilpLastImportedProjectIsUpdate(boolean silpLastImportedProjectIsUpdate) {
        putBoolean(Key.silpLastImportedProjectIsUpdate, silpLastImportedProjectIsUpdate);
    }

    public void setWebgisLastImportedProject(String webgisLastImportedProject) {
        putString(Key.webgisLastImportedProject, webgisLastImportedProject);
    }

    public void setWebgisLastImportedProjectIsUpdate(boolean webgisLastImportedProjectIsUpdate) {
        putBoolean(Key.webgisLastImportedProjectIsUpdate, webgisLastImportedProjectIsUpdate);
    }

    public void setCreatorNonLmnDownloadPath(String creatorNonLmnDownloadPath) {
        putString(Key.creatorNonLmnDownloadPath, creatorNonLmnDownloadPath);
    }

    /**
     * Requires the set to exist already, as initProperties stores it, because HashSet's copy
     * constructor throws on null. Adding a name already present leaves the set unchanged but still
     * commits.
     */
    public void addTableNameToRemoveDuringDbClear(String tableName){
        // copy, the set returned by SharedPreferences must not be modified
        Set<String> stringSet = new HashSet<String>(getStringSetAsSet(Key.tableNamesToRemoveDuringDbClear));
        stringSet.add(tableName);
        putStringSet(Key.tableNamesToRemoveDuringDbClear, stringSet);
    }

    /**
     * Replaces the whole stored set.
     */
    public void setTableNamesToRemoveDuringDbClearSet(Set<String> tableNames){
        putStringSet(Key.tableNamesToRemoveDuringDbClear, tableNames);
    }

    public void setMeasurementCharset(String charset) {
        putString(Key.measurementCharset, charset);
    }

    /**
     * Uppercased before storing, so "ha" and "HA" save the same value; unit must be non-null.
     */
    public void setMeasurementAreaUnit(String unit){
        putString(Key.measurementAreaUnit, unit.toUpperCase());
    }

    public void setMeasurementLengthUnit(String unit){
        putString(Key.measurementLengthUnit, unit.toUpperCase());
    }

    public void setMeasurementServerPassCredentials(String login){
        putString(Key.measurementServerPassCredentials, login);
    }

    public void setMeasurementServerLoginCredentials(String login){
        putString(Key.measurementServerLoginCredentials, login);
    }

    public void setRecommendationStartupHelp(boolean recommendationStartupHelp){
        putBoolean(Key.recommendationStartupHelp, recommendationStartupHelp);
    }

    public boolean getRecommendationStartupHelp(){
        return getBoolean(Key.recommendationStartupHelp);
    }

    public void setMockGps(boolean value){
        putBoolean(Key.mockGps, value);
    }

    public boolean getMockGps(){
        return getBoolean(Key.mockGps);
    }

    public void setIgnoreLowDiscSpace(boolean value){
        putBoolean(Key.ignoreLowDiscSpace, value);
    }

    public boolean getIgnoreLowDiscSpace(){
        return getBoolean(Key.ignoreLowDiscSpace);
    }

    public void setGpsInfoPanelVisibility(boolean value){
        putBoolean(Key.gpsInfoPanel, value);
    }

    public boolean getGpsInfoPanelVisibility(){
        return getBoolean(Key.gpsInfoPanel);
    }

    public void setGpsSpeedInfoPanelVisibility(boolean value){
        putBoolean(Key.gpsSpeedInfoPanel, value);
    }

    public boolean getGpsSpeedInfoPanelVisibility(){
        return getBoolean(Key.gpsSpeedInfoPanel);
    }

    public void setLastTimeStampOfAutoNotesBackup(long timeInMils){
        putLong(Key.lastTimeStampOfAutoNotesBackup, timeInMils);
    }

    public long getLastTimeStampOfAutoNotesBackup(){
        return getLong(Key.lastTimeStampOfAutoNotesBackup);
    }

    public void setLastTimeStampOfMeasurementDataAutoBackup(long timeInMils){
        putLong(Key.lastTimeStampOfMeasurementDataAutoBackup, timeInMils);
    }

    public long getLastTimeStampOfMeasurementDataAutoBackup(){
        return getLong(Key.lastTimeStampOfMeasurementDataAutoBackup);
    }

    /**
     * Stored under the public PROJECT_LANGUAGE_KEY; an empty language on an absent key is skipped
     * by putString, so isLanguageSet stays false.
     */
    public void setLanguage(String language) {
        putString(PROJECT_LANGUAGE_KEY, language);
    }

    /**
     * Defaults to "en", not "", when no language is stored.
     */
    public String getLanguage() {
        return appPreferences.getShared().getString(PROJECT_LANGUAGE_KEY, "en");
    }

    public boolean isLanguageSet() {
        return appPreferences.getShared().contains(PROJECT_LANGUAGE_KEY);
    }

    /**
     * Defaults to true, so a missing key means first launch.
     */
    public boolean isFirstLunch() {
        return appPreferences.getShared().getBoolean(FIRST_LAUNCH_KEY, true);
    }

    /**
     * Uses apply(), which writes to disk asynchronously, unlike the commit() used elsewhere; the
     * in-memory value reads false at once.
     */
    public void setFirstLunch() {
        final SharedPreferences.Editor spe = appPreferences.getShared().edit();
        spe.putBoolean(FIRST_LAUNCH_KEY, false);
        spe.apply();
    }

    /**
     * Returns null, not "", when the key is absent.
     */
    public String getDownloadPreviewWkt() { return appPreferences.getShared().getString(Key.downloadPreviewWkt, null); }

    public void setDownloadPreviewWkt(String wkt) {
        putString(Key.downloadPreviewWkt, wkt);
    }

    /**
     * Boxed; -1 when the key is absent.
     */
    public Integer getDownloadPreviewEpsg() { return appPreferences.getShared().getInt(Key.downloadPreviewEpsg, -1); }

    /**
     * A null epsg throws NullPointerException on unboxing.
     */
    public void setDownloadPreviewEpsg(Integer epsg) {
        putInt(Key.downloadPreviewEpsg, epsg);
    }

    public String getLastChangelogVersion() {
        return getString(Key.lastChangelogVersion);
    }

    public void setLastChangelogVersion(String lastChangelogVersion) {
        putString(Key.lastChangelogVersion, lastChangelogVersion);
    }

    public void setAnalyticsEnabled(boolean value) {
        putBoolean(Key.analyticsEnabled, value);
    }

    /**
     * Uses the same false default as getBoolean, so an absent key reads as disabled until
     * initProperties stores a value.
     */
    public boolean getAnalyticsEnabled() {
        return appPreferences.getShared().getBoolean(Key.analyticsEnabled, defBooleanValue);
    }
}
