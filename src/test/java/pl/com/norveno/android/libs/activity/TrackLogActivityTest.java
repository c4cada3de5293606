package pl.com.norveno.android.libs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.tracklog.R;
import pl.com.norveno.android.libs.db.TrackLogValidtionResult;
import pl.com.norveno.android.libs.services.TrackLogService;

/** Track log export: the logged fixes leave the screen as a zip of the trac_WGS84 shapefile and its XML definition, which validates. */
@RunWith(RobolectricTestRunner.class)
public class TrackLogActivityTest {

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(180);
        l.setAccuracy(3f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The share picker's FileProvider keeps this test's directories in a static cache; later tests need their own. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void exportedZipHoldsTheLoggedFixAndPassesValidation() throws Exception {
        TrackLogActivity activity = Robolectric.buildActivity(TrackLogActivity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(TrackLogService.class, new Intent(activity, TrackLogService.class)).create().startCommand(0, 1);
        shadowOf(lm).simulateLocation(fix(52.2297, 21.0122));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.export_data).performClick();
        File dir = new File(new File(activity.getExternalCacheDir(), "temp"), "tracklog");
        File zip = null;
        for (int i = 0; i < 1000 && activity.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment"));
        for (File f : dir.listFiles()) {
            if (f.getName().matches("trac_WGS84_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.zip")) zip = f;
        }
        assertNotNull(zip);

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), read(in));
            }
        }
        assertTrue(entries.keySet().toString(), entries.keySet().containsAll(java.util.Arrays.asList(
                "trac_WGS84.shp", "trac_WGS84.shx", "trac_WGS84.dbf", "trac_WGS84.xml")));
        // shapefile: 100-byte header, then per record 8 bytes of header, the shape type and x, y, z
        ByteBuffer shp = ByteBuffer.wrap(entries.get("trac_WGS84.shp")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(11, shp.getInt(32));
        assertEquals(180.0, shp.getDouble(100 + 28), 1e-9);
        assertEquals(21.0122, shp.getDouble(100 + 12), 1e-9);
        assertEquals(52.2297, shp.getDouble(100 + 20), 1e-9);
        // dBASE: record count at byte 4; the given timestamp and hash fields and the table's other columns
        ByteBuffer dbf = ByteBuffer.wrap(entries.get("trac_WGS84.dbf")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, dbf.getInt(4));
        String header = new String(entries.get("trac_WGS84.dbf"), 32, dbf.getShort(8) - 32, "ISO-8859-1").toLowerCase();
        assertTrue(header, header.contains("timestamp") && header.contains("hash") && header.contains("track_id"));
        assertTrue(new String(entries.get("trac_WGS84.xml"), "UTF-8").contains("<layer name=\"trac_WGS84\""));

        // validation of the exported zip, as the file picker hands it back
        activity.onActivityResult(7447, Activity.RESULT_OK, new Intent().putExtra("downloaded_file_result_key", zip));
        for (int i = 0; i < 1000 && ((AsyncTask<?, ?, ?>) activity.checkAsyncTask).getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(TrackLogValidtionResult.SUCCESS, ((AsyncTask<?, ?, ?>) activity.checkAsyncTask).get());
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }

    @Test
    public void pickedIntervalIsStoredAsItsLabelSays() {
        TrackLogActivity activity = Robolectric.buildActivity(TrackLogActivity.class).setup().get();
        AutoCompleteTextView list = activity.findViewById(R.id.input_gps_quality);
        String[] labels = {"30 min", "1 h", "2 h"};
        long[] millis = {1_800_000L, 3_600_000L, 7_200_000L};
        for (int i = 0; i < labels.length; i++) {
            int row = 0;
            while (!labels[i].equals(list.getAdapter().getItem(row).toString())) row++;
            list.showDropDown();
            shadowOf(Looper.getMainLooper()).idle();
            ListPopupWindow popup = ReflectionHelpers.getField(list, "mPopup");
            popup.setSelection(row);
            popup.performItemClick(row);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(labels[i], list.getText().toString());
            assertEquals(millis[i], TrackLogSettingPersister.getTimeInterval(activity));
        }
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
