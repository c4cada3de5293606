/*
 * Tracks whether the surveyed feature's geometry or attributes were edited, and saves both flags
 * in a Bundle so they can be restored later. The constructor reads them back from the saved Bundle
 * and starts both at false when the Bundle is null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;

public class SurveyChangeWatcher {

    private static final String SURVEY_GEOMETRY_HAS_CHANGED_KEY = "surveyGeometryHasChangedKey";
    private static final String SURVEY_ATTRIBUTES_HAS_CHANGED_KEY = "surveyAttributesHasChangedKey";

    private boolean geometryHasChanged = false;
    private boolean attributesHasChanged = false;

    public SurveyChangeWatcher (final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            geometryHasChanged = savedInstanceState.getBoolean(SURVEY_GEOMETRY_HAS_CHANGED_KEY, false);
            attributesHasChanged = savedInstanceState.getBoolean(SURVEY_ATTRIBUTES_HAS_CHANGED_KEY, false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SURVEY_GEOMETRY_HAS_CHANGED_KEY, geometryHasChanged);
        outState.putBoolean(SURVEY_ATTRIBUTES_HAS_CHANGED_KEY, attributesHasChanged);
    }

    public void geometryChanged() {
        geometryHasChanged = true;
    }

    /**
     * Resets only the geometry flag, so attribute edits still make isFeatureChanged true.
     */
    public void geometryCleared() {
        geometryHasChanged = false;
    }

    public void attributesChanged() {
        attributesHasChanged = true;
    }

    public boolean isFeatureChanged() {
        return geometryHasChanged || attributesHasChanged;
    }
}
