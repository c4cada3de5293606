package dorvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Raster import and tile reading as VectorAndRasterImporterService and RasterProvider use them.
 */
@RunWith(RobolectricTestRunner.class)
public class RasterDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importsWorldFileRasterAndDrawsTheRequestedExtent() throws java.lang.Exception {
        // 600 x 400 pixels of 1 m: left half red, right half blue; upper-left corner at (500000, 300400)
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 600; x++) {
            for (int y = 0; y < 400; y++) {
                image.setRGB(x, y, x < 300 ? 0xFF0000 : 0x0000FF);
            }
        }
        File tif = tmp.newFile("ortho.tif");
        ImageIO.write(image, "tiff", tif);
        Files.write(new File(tmp.getRoot(), "ortho.tfw").toPath(), Arrays.asList("1.0", "0.0", "0.0", "-1.0", "500000.5", "300399.5"));

        RasterDatabase db = new RasterDatabase();
        db.openOrCreate(new File(tmp.getRoot(), "rasters.sqlite").getAbsolutePath(), 2);
        try {
            assertFalse(db.table_exists("ortho"));
            db.load_file(tif.getAbsolutePath(), "ortho", TileImageType.PNG, 2180);
            assertTrue(db.table_exists("ortho"));
            RasterDatabase.LayerExtent extent = db.getRasterExtent("ortho");
            assertEquals(500000, extent.getMinX(), 1e-9);
            assertEquals(300000, extent.getMinY(), 1e-9);
            assertEquals(500600, extent.getMaxX(), 1e-9);
            assertEquals(300400, extent.getMaxY(), 1e-9);

            byte[] buffer = new byte[256 * 256 * 4];
            int size = db.get_raster("ortho", 500200, 300100, 500400, 300300, TileImageType.PNG, 256, 256, buffer);
            assertTrue(size > 0);
            BufferedImage tile = ImageIO.read(new ByteArrayInputStream(buffer, 0, size));
            assertEquals(256, tile.getWidth());
            assertEquals(0xFFFF0000, tile.getRGB(10, 128));
            assertEquals(0xFF0000FF, tile.getRGB(245, 128));

            assertEquals(0, db.get_raster("ortho", 600000, 300100, 600200, 300300, TileImageType.PNG, 256, 256, buffer));
        } finally {
            db.close();
        }
    }

    @Test
    public void rejectsFileThatIsNoGeoreferencedImage() throws java.lang.Exception {
        File notImage = tmp.newFile("notes.tif");
        Files.write(notImage.toPath(), "text".getBytes("UTF-8"));
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        File plain = tmp.newFile("plain.tif");
        ImageIO.write(image, "tiff", plain);
        RasterDatabase db = new RasterDatabase();
        db.openOrCreate(new File(tmp.getRoot(), "rasters.sqlite").getAbsolutePath(), 2);
        try {
            for (File f : new File[]{notImage, plain}) {
                try {
                    db.load_file(f.getAbsolutePath(), "r", TileImageType.PNG, 2180);
                    fail("imported " + f.getName());
                } catch (TypeException expected) {
                    assertFalse(db.table_exists("r"));
                }
            }
        } finally {
            db.close();
        }
    }
}
