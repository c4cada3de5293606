/*
 * Shows and stores the GPS quality alert settings: update interval, points to average, required
 * fix status, maximum DGPS age, maximum PDOP, maximum HRMS and minimum satellite count. Each field
 * gets a fixed list of choices, shown through a PredefinedValuesAdapter. One of the set*Value
 * helpers fills in the stored value when the screen is built. A selection listener, bound to the
 * same preferences file and key, handles changes. The interval and points-to-average fields can
 * also be typed into, so they also get a typed-text listener with an allowed range and an error
 * message.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.ValuePickerDropDown;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpsAlertValue;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueSelected;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueTyped;
import pl.com.norveno.android.libs.mlas.activities.utils.PredefinedValuesAdapter;

/**
 * Settings screen for GPS quality alerts. Each field reads its stored value from the
 * "pl.com.norveno.android.gps_quality" preferences and writes choices back under the same key, so
 * file name and keys must match whatever reads these settings.
 */
@SuppressWarnings("SpellCheckingInspection")
public class GPSQualityActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager before the activity loads any resource, so
        // the title, labels and the "off" text come from the updated context.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_gps_quality);
        setContentView(R.layout.activity_gps_quality);
        // Enables the up arrow; its click is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Label for the "off" choice. It is used in every list whose first entry is a NO_VALUE
        // constant, and it is what those fields show when nothing is stored.
        String noValue = getString(R.string.gps_notice_off_value);

        // interval
        PredefinedValuesAdapter<Integer> intervalsAdapter = new PredefinedValuesAdapter<>(this,
                Arrays.asList(
                        new GpsAlertValue<>(1, "1"),
                        new GpsAlertValue<>(2, "2"),
                        new GpsAlertValue<>(3, "3"),
                        new GpsAlertValue<>(5, "5"),
                        new GpsAlertValue<>(10, "10"),
                        new GpsAlertValue<>(20, "20"),
                        new GpsAlertValue<>(30, "30"),
                        new GpsAlertValue<>(60, "60")
                )
        );

        // Choices for points to average start at 2, the same lower bound given to the typed-text
        // listener for this field.
        PredefinedValuesAdapter<Integer> pointsToAvgAdapter = new PredefinedValuesAdapter<>(this,
                Arrays.asList(
                        new GpsAlertValue<>(2, "2"),
                        new GpsAlertValue<>(3, "3"),
                        new GpsAlertValue<>(4, "4"),
                        new GpsAlertValue<>(5, "5"),
                        new GpsAlertValue<>(10, "10"),
                        new GpsAlertValue<>(15, "15"),
                        new GpsAlertValue<>(20, "20"),
                        new GpsAlertValue<>(30, "30"),
                        new GpsAlertValue<>(50, "50")
                )
        );

        // DGPS age values are in seconds; larger choices are labelled in minutes, so "10 min" is
        // stored as 10 * 60 = 600.
        PredefinedValuesAdapter<Integer> dgpsAgeAdapter = new PredefinedValuesAdapter<>(this,
                Arrays.asList(
                        new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_INT, noValue),
                        new GpsAlertValue<>(1, "1 s"),
                        new GpsAlertValue<>(2, "2 s"),
                        new GpsAlertValue<>(3, "3 s"),
                        new GpsAlertValue<>(4, "4 s"),
                        new GpsAlertValue<>(5, "5 s"),
                        new GpsAlertValue<>(6, "6 s"),
                        new GpsAlertValue<>(7, "7 s"),
                        new GpsAlertValue<>(8, "8 s"),
                        new GpsAlertValue<>(9, "9 s"),
                        new GpsAlertValue<>(10, "10 s"),
                        new GpsAlertValue<>(15, "15 s"),
                        new GpsAlertValue<>(20, "20 s"),
                        new GpsAlertValue<>(25, "25 s"),
                        new GpsAlertValue<>(30, "30 s"),
                        new GpsAlertValue<>(45, "45 s"),
                        new GpsAlertValue<>(60, "1 min"),
                        new GpsAlertValue<>(2 * 60, "2 min"),
                        new GpsAlertValue<>(3 * 60, "3 min"),
                        new GpsAlertValue<>(4 * 60, "4 min"),
                        new GpsAlertValue<>(5 * 60, "5 min"),
                        new GpsAlertValue<>(10 * 60, "10 min"),
                        new GpsAlertValue<>(15 * 60, "15 min"),
                        new GpsAlertValue<>(20 * 60, "20 min"),
                        new GpsAlertValue<>(25 * 60, "25 min"),
                        new GpsAlertValue<>(30 * 60, "30 min"),
                        new GpsAlertValue<>(45 * 60, "45 min"),
                        new GpsAlertValue<>(60 * 60, "60 min")
                )
        );

        // Minimum satellite count; the NO_VALUE_INT entry comes first so an unset preference maps
        // to the "off" label.
        PredefinedValuesAdapter<Integer> satellitesCountAdapter = new PredefinedValuesAdapter<>(this,
                Arrays.asList(
                        new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_INT, noValue),
                        new GpsAlertValue<>(3, "3"),
                        new GpsAlertValue<>(4, "4"),
                        new GpsAlertValue<>(5, "5"),
                        new GpsAlertValue<>(6, "6"),
                        new GpsAlertValue<>(7, "7"),
                        new GpsAlertValue<>(8, "8"),
                        new GpsAlertValue<>(9, "9"),
                        new GpsAlertValue<>(10, "10"),
                        new GpsAlertValue<>(12, "12"),
                        new GpsAlertValue<>(15, "15")
                )
        );

        // PDOP limits are floats, and their labels use a comma as the decimal mark, so 1.5f shows
        // as "1,5".
        PredefinedValuesAdapter<Float> pdopAdapter = new PredefinedValuesAdapter<>(this,
                Arrays.asList(
                        new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_FLOAT, noValue),
                        new GpsAlertValue<>(1.5f, "1,5"),
                        new GpsAlertValue<>(2f, "2"),
                        new GpsAlertValue<>(3f, "3"),
                        new GpsAlertValue<>(4f, "4"),
                        new GpsAlertValue<>(5f, "5"),
                        new GpsAlertValue<>(6f, "6"),
                        new GpsAlertValue<>(7f, "7"),
                        new GpsAlertValue<>(8f, "8"),
                        new GpsAlertValue<>(9f, "9"),
                        new GpsAlertValue<>(10f, "10")
                )
        );

        // HRMS values are stored in metres and labelled in cm or m: 0.025f shows as "2,5 cm" and
        // 1f shows as "1 m".
        PredefinedValuesAdapter<Float> hrmsAdapter = new PredefinedValuesAdapter<>(this,
                Arrays.asList(
                        new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_FLOAT, noValue),
                        new GpsAlertValue<>(0.025f, "2,5 cm"),
                        new GpsAlertValue<>(0.03f, "3 cm"),
                        new GpsAlertValue<>(0.05f, "5 cm"),
                        new GpsAlertValue<>(0.10f, "10 cm"),
                        new GpsAlertValue<>(0.15f, "15 cm"),
                        new GpsAlertValue<>(0.3f, "30 cm"),
                        new GpsAlertValue<>(0.5f, "50 cm"),
                        new GpsAlertValue<>(1f, "1 m"),
                        new GpsAlertValue<>(1.5f, "1,5 m"),
                        new GpsAlertValue<>(2f, "2 m"),
                        new GpsAlertValue<>(3f, "3 m"),
                        new GpsAlertValue<>(5f, "5 m"),
                        new GpsAlertValue<>(10f, "10 m")
                )
        );

        // Required fix status as codes 1 to 3, shown as DGPS, RTK Float and RTK Fix, or
        // NO_VALUE_INT for off.
        PredefinedValuesAdapter<Integer> statusAdapter = new PredefinedValuesAdapter<>(this,
                Arrays.asList(
                        new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_INT, noValue),
                        new GpsAlertValue<>(1, "DGPS"),
                        new GpsAlertValue<>(2, "RTK Float"),
                        new GpsAlertValue<>(3, "RTK Fix")
                )
        );

        ValuePickerDropDown gpsIntervalInput = findViewById(R.id.input_gps_interval);
        // Makes the field focusable in touch mode so it can take typed text. The status, DGPS age,
        // PDOP, HRMS and satellite fields skip this and only react to item clicks.
        gpsIntervalInput.setFocusableInTouchMode(true);
        gpsIntervalInput.setAdapter(intervalsAdapter);
        // Falls back to 1 when no interval is stored. The raw number is shown, so a typed value
        // that is not in the list still appears.
        setSimpleIntValue("gpsInterval", 1, gpsIntervalInput, intervalsAdapter);
        // The selection listener and the typed-text listener both write under "gpsInterval"; the
        // typed one gets the bounds 1 to 3600 and a wrong-value message.
        gpsIntervalInput.setOnItemClickListener(new OnAlertValueSelected<>(
                "pl.com.norveno.android.gps_quality", gpsIntervalInput, "gpsInterval"));
        gpsIntervalInput.addTextChangedListener(new OnAlertValueTyped(gpsIntervalInput,
                "pl.com.norveno.android.gps_quality", "gpsInterval", 1, 3600,
                R.string.gps_notice_label_update_interval_wrong_value));

        // points to average
        ValuePickerDropDown gpsPointsToAvgInput = findViewById(R.id.input_gps_points_to_avg);
        gpsPointsToAvgInput.setFocusableInTouchMode(true);
        gpsPointsToAvgInput.setAdapter(pointsToAvgAdapter);
        // Points to average defaults to 10 when nothing is stored.
        setSimpleIntValue("gpsAvgPoints", 10, gpsPointsToAvgInput, pointsToAvgAdapter);
        gpsPointsToAvgInput.setOnItemClickListener(new OnAlertValueSelected<>(
                "pl.com.norveno.android.gps_quality", gpsPointsToAvgInput, "gpsAvgPoints"));
        // Typed values for points to average get the bounds 2 to 3000 and their own wrong-value
        // message.
        gpsPointsToAvgInput.addTextChangedListener(new OnAlertValueTyped(gpsPointsToAvgInput,
                "pl.com.norveno.android.gps_quality", "gpsAvgPoints", 2, 3000,
                R.string.gps_notice_label_avg_points_wrong_value));

        // gps status
        DropDownInstantAutoComplete statusInput = findViewById(R.id.input_gps_status);
        statusInput.setAdapter(statusAdapter);
        // The three-argument setIntValue uses NO_VALUE_INT as the default, so a fresh install
        // shows the "off" label here.
        setIntValue("gpsStatusKey", statusInput, statusAdapter);
        statusInput.setOnItemClickListener(new OnAlertValueSelected<>(
                "pl.com.norveno.android.gps_quality", statusInput, "gpsStatusKey"));

        // max dgps age
        DropDownInstantAutoComplete dgpsAgeInput = findViewById(R.id.input_max_dgps_age);
        dgpsAgeInput.setAdapter(dgpsAgeAdapter);
        setIntValue("maxDgpsAge", dgpsAgeInput, dgpsAgeAdapter);
        dgpsAgeInput.setOnItemClickListener(new OnAlertValueSelected<>(
                "pl.com.norveno.android.gps_quality", dgpsAgeInput, "maxDgpsAge"));

        // max pdop
        DropDownInstantAutoComplete pdopInput = findViewById(R.id.input_pdop);
        pdopInput.setAdapter(pdopAdapter);
        // The float fields default to NO_VALUE_FLOAT and show the matching adapter label.
        setFloatValue("maxPdop", pdopInput, pdopAdapter);
        pdopInput.setOnItemClickListener(new OnAlertValueSelected<>(
                "pl.com.norveno.android.gps_quality", pdopInput, "maxPdop"));

        // hrms
        DropDownInstantAutoComplete hrmsInput = findViewById(R.id.input_hrms);
        hrmsInput.setAdapter(hrmsAdapter);
        setFloatValue("maxHrms", hrmsInput, hrmsAdapter);
        hrmsInput.setOnItemClickListener(new OnAlertValueSelected<>(
                "pl.com.norveno.android.gps_quality", hrmsInput, "maxHrms"));

        // min satellites
        DropDownInstantAutoComplete minSatellitesInput = findViewById(R.id.input_min_satellites);
        minSatellitesInput.setAdapter(satellitesCountAdapter);
        setIntValue("minSatelliteCount", minSatellitesInput, satellitesCountAdapter);
        minSatellitesInput.setOnItemClickListener(new OnAlertValueSelected<>(
                "pl.com.norveno.android.gps_quality", minSatellitesInput, "minSatelliteCount"));

        // Each section header contains a child with the same title id, so the lookup goes through
        // its container to reach the right one.
        TextView gpsGroupLabel = findViewById(R.id.gps_group).findViewById(R.id.settings_separator_item_title);
        gpsGroupLabel.setText(getString(R.string.gps_notice_header_gps));

        TextView avgGroupLabel = findViewById(R.id.avg_group).findViewById(R.id.settings_separator_item_title);
        avgGroupLabel.setText(getString(R.string.gps_notice_header_avg));

        TextView intervalGroupLabel = findViewById(R.id.interval_group).findViewById(R.id.settings_separator_item_title);
        intervalGroupLabel.setText(getString(R.string.gps_notice_header_position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears focus on resume, so neither typeable field starts out focused when the screen
        // comes back.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    /**
     * Reads an int setting and marks it in the adapter, but shows the plain number instead of a
     * list label. This suits the fields that accept typed values outside the list, e.g. a stored 7
     * shows as "7".
     */
    private void setSimpleIntValue(String settingKey, int defaultValue, TextView input,
                                   PredefinedValuesAdapter<Integer> adapter) {
        SharedPreferences preferences = getSharedPreferences("pl.com.norveno.android.gps_quality",
                Context.MODE_PRIVATE);
        int value = preferences.getInt(settingKey, defaultValue);
        adapter.setSelectedValue(value);
        input.setText(String.valueOf(value));
    }

    /**
     * Reads an int setting, marks it in the adapter and shows the adapter's label for it, e.g. a
     * stored 600 under "maxDgpsAge" shows as "10 min".
     */
    private void setIntValue(String settingKey, int defaultValue, TextView input,
                             PredefinedValuesAdapter<Integer> adapter) {
        SharedPreferences preferences = getSharedPreferences("pl.com.norveno.android.gps_quality",
                Context.MODE_PRIVATE);
        int value = preferences.getInt(settingKey, defaultValue);
        adapter.setSelectedValue(value);
        input.setText(adapter.getDisplayValueForSelectedValue());
    }

    /**
     * Convenience overload for fields whose unset state is NO_VALUE_INT.
     */
    private void setIntValue(String settingKey, TextView input, PredefinedValuesAdapter<Integer> adapter) {
        setIntValue(settingKey, GpsQualityProperties.NO_VALUE_INT, input, adapter);
    }

    /**
     * Float version of setIntValue, with NO_VALUE_FLOAT as the default when the key is missing.
     */
    private void setFloatValue(String settingKey, TextView input, PredefinedValuesAdapter<Float> adapter) {
        SharedPreferences preferences = getSharedPreferences("pl.com.norveno.android.gps_quality",
                Context.MODE_PRIVATE);
        float value = preferences.getFloat(settingKey, GpsQualityProperties.NO_VALUE_FLOAT);
        adapter.setSelectedValue(value);
        input.setText(adapter.getDisplayValueForSelectedValue());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate acts like the back button; any other item goes to the
        // default handling.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
