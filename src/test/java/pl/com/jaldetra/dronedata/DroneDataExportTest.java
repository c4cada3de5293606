package pl.com.jaldetra.dronedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import pl.com.jaldetra.dronedata.dto.DataStore;
import pl.com.jaldetra.dronedata.dto.DataType;
import pl.com.jaldetra.dronedata.repository.SatMonitorRepository;
import stubs.servers.DroneDataServerStandIn;

/** Drone photos are exported into a new data store on the drone data server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroneDataExportTest {
    private DroneDataServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        server = new DroneDataServerStandIn(0).addUser("pilot", "wings").start();
        SatMonitorRepository.initialize("http://127.0.0.1:" + server.getPort() + "/");
        SatMonitorRepository.getInstance().login("pilot", "wings");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Uri photo(String name, double lat, double lon) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        TiffOutputSet exif = new TiffOutputSet();
        exif.setGPSInDegrees(lon, lat);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), out, exif);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void photosAreUploadedIntoANewDataStoreWhichIsThenSubmitted() throws Exception {
        assertTrue(SatMonitorRepository.getInstance().isLoggedIn());
        ArrayList<Uri> photos = new ArrayList<>();
        photos.add(photo("DJI_0001.JPG", 50.06, 19.94));
        photos.add(photo("DJI_0002.JPG", 50.0601, 19.9402));
        DataStore store = new DataStore();
        store.dataStoreName = "flight-1";
        store.dataType = new DataType();
        store.dataType.dataTypeCd = "DRONE";

        Intent intent = new Intent(app, DroneDataExportService.class)
                .putParcelableArrayListExtra(DroneDataExportService.URI_LIST, photos)
                .putExtra(DroneDataExportService.SCALE_FACTOR, 1f)
                .putExtra(DroneDataExportService.DATA_STORE, store);
        Robolectric.buildService(DroneDataExportService.class, intent).create().startCommand(0, 1);

        for (int i = 0; i < 600 && !"SUBMITTED".equals(
                server.getDataStores().containsKey("flight-1") ? server.getDataStores().get("flight-1").path("status").asText() : ""); i++) {
            Thread.sleep(25);
        }
        assertEquals("SUBMITTED", server.getDataStores().get("flight-1").path("status").asText());
        assertEquals(2, server.getFiles().get("flight-1").size());
    }
}
