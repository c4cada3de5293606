/*
 * Robolectric tests of GPSQualityActivity that go through its own widgets: text typed in the
 * interval field and an entry picked from the fix type drop-down. The results are read back
 * through GpsQualityProperties and GpsPacketValidator, which use the activity as their context.
 * Each test builds and sets up a fresh activity first.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;

/**
 * GPS quality settings: typed thresholds are kept only inside their allowed range; the minimum fix
 * type chosen decides which fixes count as good enough.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSQualityActivityTest {

    @Test
    public void typedUpdateIntervalIsStoredOnlyWithinItsRange() {
        GPSQualityActivity activity = Robolectric.buildActivity(GPSQualityActivity.class).setup().get();
        // Before anything is typed, the stored interval is the default.
        assertEquals(GpsQualityProperties.DEFAULT_GPS_INTERVAL, GpsQualityProperties.getGpsInterval(activity));
        EditText interval = activity.findViewById(R.id.input_gps_interval);

        interval.setText("30");
        assertEquals(30, GpsQualityProperties.getGpsInterval(activity));
        assertNull(interval.getError());

        // 5000 is outside the accepted range, so the stored value stays at the earlier 30 and the
        // field shows an error instead.
        interval.setText("5000");
        assertEquals(30, GpsQualityProperties.getGpsInterval(activity));
        assertNotNull(interval.getError());
    }

    @Test
    public void chosenMinimumFixTypeAcceptsThatTypeAndBetter() {
        GPSQualityActivity activity = Robolectric.buildActivity(GPSQualityActivity.class).setup().get();

        chooseStatus(activity, 2); // RTK Float
        // DGPS ranks below the chosen RTK Float minimum, so it is rejected, while FLOAT_RTK and
        // RTK pass.
        assertFalse(valid(activity, "DGPS"));
        assertTrue(valid(activity, "FLOAT_RTK"));
        assertTrue(valid(activity, "RTK"));

        // Raising the minimum to RTK Fix also rejects FLOAT_RTK; only RTK still passes.
        chooseStatus(activity, 3); // RTK Fix
        assertFalse(valid(activity, "DGPS"));
        assertFalse(valid(activity, "FLOAT_RTK"));
        assertTrue(valid(activity, "RTK"));
    }

    /** Picks an entry of the fix type drop-down, as its list does. */
    private static void chooseStatus(GPSQualityActivity activity, int position) {
        AutoCompleteTextView input = activity.findViewById(R.id.input_gps_status);
        // No popup is shown, so the field's listener is called directly with a throwaway list that
        // holds the field's adapter, and the position is used as the row id as well.
        ListView list = new ListView(activity);
        list.setAdapter(input.getAdapter());
        input.getOnItemClickListener().onItemClick(list, null, position, position);
    }

    private static boolean valid(GPSQualityActivity activity, String fixQuality) {
        // Every packet is a FIX with the same position and accuracy values, so the outcome depends
        // only on the fix quality string.
        GpsPacketData packet = new GpsPacketData(new GpsComponentState(GpsComponentStateType.FIX, fixQuality),
                19.93, 50.22, 210, 40, new NmeaAccuracy(1.2), 0f, 0f, new ArrayList<>(), 0, 0);
        // validate marks the packet itself, and its isValid field is read next.
        GpsPacketValidator.validate(activity, packet);
        return packet.isValid;
    }
}
