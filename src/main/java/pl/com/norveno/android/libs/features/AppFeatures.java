/*
 * Holds a process-wide instance that reports each feature's AppFeatureState, parsed from a string
 * resource through the stored context. initInstance must run first. It validates the configuration
 * through AppFeaturesList, and until it has run getInstance throws IllegalStateException. Every
 * stateOf method reads its resource on each call, and a value other than T, RO or F (ignoring
 * case) throws IllegalArgumentException. The survey sub-features return DISABLED whenever surveys
 * are disabled.
 */
package pl.com.norveno.android.libs.features;

import android.content.Context;

import pl.com.norveno.android.libs.R;

public class AppFeatures {

	/**
	 * Static, so it holds the context of the latest initInstance call, and every getFeatureState
	 * lookup goes through it.
	 */
	private static Context appContext;
    private static AppFeatures instance;

    private AppFeatures(Context context) {
        appContext = context;
        // The list's constructor throws if a listed feature has a value outside its allowed
        // states; appContext is already set by then, but instance keeps its earlier value, which
        // is null on the first call.
        new AppFeaturesList(context);
    }

    public  static AppFeatures getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppFeatures is not initialized");
        }
        return instance;
    }

    public static void initInstance(Context context) {
        // Each call builds a new instance, checking the configuration again and replacing the
        // stored context.
        instance = new AppFeatures(context);
    }

    /**
     * Nothing is cached: each call reads the resource again, so a value of "ro" gives READ_ONLY
     * and an unknown value throws IllegalArgumentException.
     */
    private AppFeatureState getFeatureState(Integer resId) {
        return AppFeatureState.valueOfByresource(appContext.getString(resId));
    }
	
	public AppFeatureState stateOfMapPicker() {
	    return getFeatureState(R.string.app_feature_map_picker);
	}
            
    public AppFeatureState stateOfRasterLayers() {
        return getFeatureState(R.string.app_feature_rasters);
    }

    public AppFeatureState stateOfVectorLayers() {
        return getFeatureState(R.string.app_feature_vectors);
    }

    public AppFeatureState stateOfOnlineLayers() {
        return getFeatureState(R.string.app_feature_online_layers);
    }

    public AppFeatureState stateOfTCloudAccess() {
        return getFeatureState(R.string.app_feature_tcloud_access);
    }

    public AppFeatureState stateOfMapLayerAttributes() {
        return getFeatureState(R.string.app_feature_map_layer_attributes);
    }

    public AppFeatureState stateOfMapLayersStyles() {
        return getFeatureState(R.string.app_feature_map_layer_styles);
    }
    
    public AppFeatureState stateOfCacheDownload() {
        return getFeatureState(R.string.app_feature_cache_download);
    }
    
    public AppFeatureState stateOfSurveys() {
    	return getFeatureState(R.string.app_feature_survey);
    }

    public AppFeatureState stateOfSurveyLayerStyles() {
        // Only a DISABLED parent overrides the feature: with surveys at F this returns DISABLED
        // even if its own resource says T, while with surveys at RO and its own value at T it
        // returns ENABLED.
        if(stateOfSurveys() == AppFeatureState.DISABLED) {
            return AppFeatureState.DISABLED;
        }
        return getFeatureState(R.string.app_feature_survey_layer_styles);
    }

    public AppFeatureState stateOfSurveyLayerAttributes() {
        if(stateOfSurveys() == AppFeatureState.DISABLED) {
            return AppFeatureState.DISABLED;
        }
        return getFeatureState(R.string.app_feature_survey_layer_attributes);
    }


	public AppFeatureState stateOfProjectsManager() {
        return getFeatureState(R.string.app_feature_projects_manager);
	}

    public AppFeatureState stateOfAdvancedGpsReceiver() {
        return getFeatureState(R.string.app_feature_advanced_gps_receiver);
    }

    public AppFeatureState stateOfSurveyEncoding() {
        if(stateOfSurveys() == AppFeatureState.DISABLED){
            return AppFeatureState.DISABLED;
        }
        return getFeatureState(R.string.app_feature_survey_encoding);
    }

    public AppFeatureState stateOfAppUpdates() {
        return getFeatureState(R.string.app_feature_app_updates);
    }

    /**
     * This resource has no entry in AppFeaturesList, so no allowed-state check runs for it at
     * startup and any of T, RO or F is returned as parsed; the same holds for several methods
     * below, such as stateOfDXFImport and stateOfGeoPackage.
     */
    public AppFeatureState stateOfGroupRasterImport() {
        return getFeatureState(R.string.app_feature_import_group_of_rasters);
    }
    
    public AppFeatureState stateOfDXFImport() {
        return getFeatureState(R.string.app_feature_import_dxf);
    }

    public AppFeatureState stateOfMockBroadcast() {
        return getFeatureState(R.string.app_feature_mock_broadcast);
    }
    
    public AppFeatureState stateOfNotesExchange() {
        return getFeatureState(R.string.app_feature_notes_exchange);
    }
    
    public AppFeatureState stateOfMeasurementDataAutoBackup(){
        return getFeatureState(R.string.app_feature_measurement_data_auto_backup);
    }

    public AppFeatureState stateOfLayerImportValidation() {
        return getFeatureState(R.string.app_feature_import_validation);
    }

    public AppFeatureState stateOfMoniotoringSurveys () {
        return getFeatureState(R.string.app_feature_monitoring_survey);
    }

    public AppFeatureState stateOfGeoPackage() {
        return getFeatureState(R.string.app_feature_geopackage);
    }

    public AppFeatureState stateOfAdditionalPointAttributes() {
        return getFeatureState(R.string.app_feature_point_attrs);
    }

    public AppFeatureState stateOfSurveyValidationInAttrTable() {
        return getFeatureState(R.string.app_feature_survey_validation_in_attr_table);
    }

    public AppFeatureState stateOfNotesForSketches() {
        return getFeatureState(R.string.app_feature_notes_for_sketches);
    }

    public AppFeatureState stateOfGeoportalRasters() {
        return getFeatureState(R.string.app_feature_geoportal_rasters);
    }
}
