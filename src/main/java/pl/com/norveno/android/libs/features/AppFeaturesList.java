/*
 * Checks, when built, that each feature in its map has a configured string-resource value among
 * the states allowed for that feature. loadFeaturesConfig fills the map, keyed by resource id,
 * with the resource entry name and the allowed states. validateAll then reads each resource
 * through the context, parses it and throws IllegalArgumentException on the first value outside
 * that feature's list. Its only public member is the constructor, so building it serves only as
 * this check.
 */
package pl.com.norveno.android.libs.features;

import android.content.Context;

import java.util.HashMap;

import pl.com.norveno.android.libs.R;

public class AppFeaturesList {

    /**
     * Keyed by the R.string id of each feature, so putting the same id twice in loadFeaturesConfig
     * would silently replace the earlier entry.
     */
    private final HashMap<Integer, AppFeature> availableFeatures = new HashMap<>();

    /**
     * featureName is read only to build the error message in validateAll; availableStates is the
     * list a configured value must appear in.
     */
    private class AppFeature {
        public final String featureName;
        public final AppFeatureState[] availableStates;

        public AppFeature(String feature, AppFeatureState[] availableStates) {
            this.featureName = feature;
            this.availableStates = availableStates;
        }
    }

    /**
     * Loading must come before validation, because validateAll walks only the keys already in the
     * map; with an empty map it would check nothing and succeed.
     */
    public AppFeaturesList(Context context){
        //set new feature here and available states
        loadFeaturesConfig(context);
        validateAll(context);
    }

    /**
     * Each entry stores the resource's entry name from getResourceEntryName, for example
     * app_feature_map_picker, with its allowed states. The map picker allows ENABLED and READ_ONLY
     * only, so a configured F fails validation.
     */
    private void loadFeaturesConfig(Context context){
        availableFeatures.put(R.string.app_feature_map_picker, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_map_picker),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY
                }));

        availableFeatures.put(R.string.app_feature_rasters, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_rasters),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_vectors, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_vectors),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY
                }));

        availableFeatures.put(R.string.app_feature_online_layers, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_online_layers),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY,
                        AppFeatureState.DISABLED
                }));

        // This feature allows ENABLED and DISABLED only, so RO in its resource makes construction
        // throw.
        availableFeatures.put(R.string.app_feature_tcloud_access, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_tcloud_access),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_map_layer_attributes, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_map_layer_attributes),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_map_layer_styles, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_map_layer_styles),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_cache_download, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_cache_download),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_survey, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_survey_layer_styles, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey_layer_styles),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_survey_layer_attributes, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey_layer_attributes),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.READ_ONLY,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_projects_manager, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_projects_manager),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_advanced_gps_receiver, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_advanced_gps_receiver),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_survey_encoding, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_survey_encoding),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_app_updates, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_app_updates),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_mock_broadcast, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_mock_broadcast),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));

        availableFeatures.put(R.string.app_feature_notes_exchange, new AppFeature(context.getResources().getResourceEntryName(R.string.app_feature_notes_exchange),
                new AppFeatureState[]{
                        AppFeatureState.ENABLED,
                        AppFeatureState.DISABLED
                }));
    }

    private void validateAll(Context context){
        AppFeature feature;
        AppFeatureState state;
        // HashMap iteration order is unspecified, so when several features are misconfigured,
        // which one is reported first is not fixed.
        for(Integer key : availableFeatures.keySet()) {
            // A value that matches no enum constant throws from valueOfByresource before the
            // allowed-state check, carrying that method's message instead of the one below.
            state = AppFeatureState.valueOfByresource(context.getString(key).toUpperCase());
            feature = availableFeatures.get(key);

            // Linear scan over at most three allowed states, stopping at the first match.
            boolean found = false;
            for(AppFeatureState availableState : feature.availableStates) {
                if(state.equals(availableState)) {
                    found = true;
                    break;
                }
            }

            if(found == false){
                // For a map picker set to F, the message reads State DISABLED is not available for
                // feature app_feature_map_picker.
                throw new IllegalArgumentException("State " + state.toString() + " is not available for feature " + availableFeatures.get(key).featureName);
            }

        }
    }
}
