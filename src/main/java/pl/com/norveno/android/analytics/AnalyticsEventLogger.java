/*
 * Sends Firebase Analytics events for menu item selection, survey start and survey source changes,
 * each as a Bundle under the fixed keys in Param. Menu item labels are resolved through Resources
 * forced to the Polish locale, so reports carry the same text whatever language the device uses.
 * These Resources live in a static field filled by the first constructor call and shared by every
 * later instance. The string constants such as MAP_TOOLS are Polish menu labels that callers pass
 * as menuName.
 */
package pl.com.norveno.android.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;

public class AnalyticsEventLogger {

    public static final String TAG = AnalyticsEventLogger.class.getSimpleName();

    public static class Event {
        public static final String SELECT_MENU_ITEM = "select_menu_item";
        public static final String START_SURVEY = "start_survey";
        public static final String CHANGE_SURVEY_SOURCE = "change_survey_source";
    }

    public static class Param {
        public static final String MENU_NAME = "menu_name";
        public static final String MENU_ITEM_NAME = "menu_item_name";
        public static final String SURVEY_GEOMETRY = "survey_geometry";
        public static final String SURVEY_SOURCE = "survey_source";
    }

    public static final String MAP_TOOLS = "Menu podręczne mapy";
    public static final String FOREST_TOOLS = "Menu podręczne leśne";
    public static final String CONTEXT_TOOLS = "Menu kontekstowe mapy";
    public static final String FOREST_INFO_SEARCH = "Menu wyszukiwania wydzieleń";

    private static final Locale REPORT_LOCALE = new Locale("pl");

    /**
     * Static and filled only once, by the first constructor. Later instances reuse it even if they
     * are built with a different Context.
     */
    private static Resources localizedResources;

    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsEventLogger(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        if (localizedResources == null) {
            localizedResources = ResourcesHelper.getLocalizedResources(context, REPORT_LOCALE);
        }
    }

    public void logItemSelected(int itemNameId, String menuName) {
        Bundle bundle = new Bundle();
        bundle.putString(Param.MENU_NAME, menuName);
        try {
            // getString throws for an unknown resource id. The catch below then logs the failure,
            // and no event is sent at all, so the bundle built so far is discarded.
            bundle.putString(Param.MENU_ITEM_NAME, localizedResources.getString(itemNameId));
            firebaseAnalytics.logEvent(Event.SELECT_MENU_ITEM, bundle);
        } catch (Exception e) {
            Log.e(TAG, "Could not resolve menu_item_name");
            e.printStackTrace();
        }
    }

    public void logSurveyStarted(String geometryType, String type) {
        Bundle bundle = new Bundle();
        // replace removes every occurrence of "MEASURE_", not only a leading one; for example
        // "MEASURE_AREA" is reported as "AREA". A null geometryType throws here before anything is
        // logged.
        bundle.putString(Param.SURVEY_GEOMETRY, geometryType.replace("MEASURE_", ""));
        bundle.putString(Param.SURVEY_SOURCE, type);
        firebaseAnalytics.logEvent(Event.START_SURVEY, bundle);
    }

    /**
     * Builds the same two-parameter bundle as logSurveyStarted but logs it under the source-change
     * event name.
     */
    public void logSurveySourceChanged(String geometryType, String type) {
        Bundle bundle = new Bundle();
        bundle.putString(Param.SURVEY_GEOMETRY, geometryType.replace("MEASURE_", ""));
        bundle.putString(Param.SURVEY_SOURCE, type);
        firebaseAnalytics.logEvent(Event.CHANGE_SURVEY_SOURCE, bundle);
    }

}
