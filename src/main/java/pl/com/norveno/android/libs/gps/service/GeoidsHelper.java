/*
 * Loads a geoid height grid into static state and answers height lookups at the four corners of
 * the grid cell around a coordinate. loadGeoidsFrom picks a loader by name: one of the built-in
 * asset text files, or a saved .ggf binary or .gsf text file in the current project's geoids
 * folder. Each loader runs on an AsyncTask, sets the shared bounds and step sizes, and swaps a new
 * Geoids map into place only when parsing ends. Until then, lookups see the previous grid. Keys
 * are coordinate text padded to 11 characters, and the floor and corner methods reproduce them by
 * rounding to 6 decimals. Copy and delete also run in the background, and pending names are
 * tracked so the type list reflects them at once.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * helper class for handling geoids.
 */
public class GeoidsHelper {

    /**
     * Current grid, replaced as a whole by the loaders once they finish; it is null after
     * cleanAllGeoidsData.
     */
    private static Geoids geoids;
    private static final String GEOIDS_DIR = "geoids";
    /**
     * Name of the geoid type last selected, compared in loadGeoidsFrom so that the same choice is
     * not loaded twice.
     */
    private static String filename;
    /**
     * Names whose background copy or delete has not finished. getAllGeoidsType uses them so the
     * list is correct before the disk changes.
     */
    private static final List<String> addingFiles = new ArrayList<>();
    private static final List<String> deletingFiles = new ArrayList<>();

    public static void loadGeoidsFrom(String filename, Context context) {
        // Choosing the type already recorded is a no-op, so no background load is started again.
        if (filename.equals(GeoidsHelper.filename)) {
            return;
        }
        // The first entry of the geoids string array, or an empty name, means no geoid: all data
        // and bounds are cleared.
        if (getGeoidsTypeFromAssets(context)[0].equals(filename) || "".equals(filename)) {
            cleanAllGeoidsData(context);
        } else if (getGeoidsTypeFromAssets(context)[1].equals(filename)) {
            // The second and third array entries map to bundled text grids that are read from the
            // app assets.
            loadAmsterdamKronsztad86("gugik-geoid2011-PL-EVRF2007-NH.txt", context);
        } else if (getGeoidsTypeFromAssets(context)[2].equals(filename)) {
            loadAmsterdamKronsztad86("gugik-geoid2011-PL-KRON86-NH.txt", context);
        } else if (isFileExistsInGeoidsDir(filename)) {
            GeoidsHelper.filename = new File(getGeoidsDir(), filename).getPath();
            // Saved files are dispatched by extension; a file with any other extension starts no
            // load but is still recorded as the current type.
            if (filename.endsWith(".ggf")) {
                loadWelvavexGGF(filename);
            } else if (filename.endsWith(".gsf")) {
                loadCarlsonSurvCEGSF(filename);
            }
        } else {
            // A name that is neither built in nor on disk changes nothing, including the recorded
            // current type.
            return;
        }
        // Recorded at once, while the chosen loader is still running in the background.
        GeoidsHelper.filename = filename;
    }

    public static void cleanAllGeoidsData(Context context) {
        geoids = null;
        filename = getGeoidsTypeFromAssets(context)[0];
        // Persists the cleared choice under the geoidType preference. The bounds and steps below
        // are zeroed too, so no stale geometry from the previous grid remains.
        GpsProperties.getInstance().putPreference("geoidType", filename);
        addingFiles.clear();
        deletingFiles.clear();
        minLatitude = 0;
        maxLatitude = 0;
        minLongitude = 0;
        maxLongitude = 0;
        stepSizeLatitude = 0;
        stepSizeLongitude = 0;
    }


    private static boolean isFileExistsInGeoidsDir(String filename) {
        File geoidsDir = getGeoidsDir();
        File file = new File(geoidsDir, filename);
        return file.exists();
    }

    private static java.io.File getGeoidsDir() {
        String projectsPath = AppProperties.getInstance().getProjectsPath();
        String currentProjectName = AppProperties.getInstance().getCurrentProjectName();
        File projectDir = new File(projectsPath, currentProjectName);
        return new File(projectDir, GEOIDS_DIR);
    }

    public static Geoids getAllGeoids() {
        return geoids;
    }

    public static String getCurrentLoadedGeoidType() {
        return filename;
    }

    /**
     * Builds the list from the asset names followed by the saved files. Names being deleted are
     * removed, and names being copied are moved to the end without duplicates. Example: assets [a,
     * b, c], saved [x.ggf], adding [y.gsf], deleting [x.ggf] gives [a, b, c, y.gsf].
     */
    public static List<String> getAllGeoidsType(Context context) {
        String[] geoidsTypeFromAssets = getGeoidsTypeFromAssets(context);
        String[] savedGeoidsFilenames = getSavedGeoidsFilenames();
        List<String> geoidsTypes = new ArrayList<>();
        Collections.addAll(geoidsTypes, geoidsTypeFromAssets);
        Collections.addAll(geoidsTypes, savedGeoidsFilenames);

        geoidsTypes.removeAll(deletingFiles);
        geoidsTypes.removeAll(addingFiles);
        geoidsTypes.addAll(addingFiles);

        return geoidsTypes;
    }

    private static String[] getGeoidsTypeFromAssets(Context context) {
        return context.getApplicationContext().getResources().getStringArray(R.array.geoids);
    }

    private static String[] getSavedGeoidsFilenames() {
        String projectsPath = AppProperties.getInstance().getProjectsPath();
        String currentProjectName = AppProperties.getInstance().getCurrentProjectName();
        File projectDir = new File(projectsPath, currentProjectName);
        File geoidsDir = new File(projectDir, GEOIDS_DIR);
        // File.list returns null when the geoids folder does not exist yet, which is reported as
        // no saved files.
        if (geoidsDir.list() == null) {
            return new String[]{};
        } else {
            return geoidsDir.list();
        }
    }

    /**
     * A name already in the geoids directory is not copied again. The name is listed as pending
     * until the copy ends, whether it succeeds or fails.
     */
    public static void copyGeoidFile(final File file, final boolean deleteSourceFileAfterCopy) {
        if (Arrays.asList(getSavedGeoidsFilenames()).contains(file.getName())) {
            return;
        }
        addingFiles.add(file.getName());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                File geoidsDir = getGeoidsDir();
                // Creates the project's geoids folder on first use so that the copy has a
                // destination directory.
                geoidsDir.mkdirs();
                try {
                    FileUtils.copyFileToDirectory(file, geoidsDir);
                    // The source is deleted only once it has been copied.
                    if (deleteSourceFileAfterCopy) {
                        FileHelper.justDeleteItProperly(file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                addingFiles.remove(file.getName());
                return null;
            }
        }.execute();
    }

    public static void deleteGeoidFile(final String filename) {
        // Only a file that is currently saved can be deleted; any other name is ignored.
        if (!Arrays.asList(getSavedGeoidsFilenames()).contains(filename)) {
            return;
        }
        // Marked as pending so that getAllGeoidsType hides the name at once. The mark is cleared
        // after the delete call whatever its result.
        deletingFiles.add(filename);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String projectsPath = AppProperties.getInstance().getProjectsPath();
                String currentProjectName = AppProperties.getInstance().getCurrentProjectName();
                File projectDir = new File(projectsPath, currentProjectName);
                File geoidsDir = new File(projectDir, GEOIDS_DIR);
                File file = new File(geoidsDir, filename);
                file.delete();
                deletingFiles.remove(filename);
                return null;
            }
        }.execute();
    }

    /**
     * Grid geometry shared by every loader and by the floor and corner lookups; it describes
     * whichever grid was loaded last.
     */
    private static double stepSizeLatitude;
    private static double stepSizeLongitude;

    private static double minLatitude;
    private static double maxLatitude;
    private static double minLongitude;
    private static double maxLongitude;

    /**
     * Reads a bundled text grid with fixed bounds and a 0.01 step. The bounds are set before
     * parsing starts, while the map is swapped in only at the end.
     */
    private static void loadAmsterdamKronsztad86(final String filename, final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final Geoids geoidsValues = new Geoids();
                stepSizeLatitude = 0.01;
                stepSizeLongitude = 0.01;

                minLatitude = 49;
                maxLatitude = 54.88;
                minLongitude = 14.05;
                maxLongitude = 24.2;

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), StandardCharsets.UTF_8))) {
                    boolean isContent = false;
                    String line;

                    // values start after the first empty line
                    while ((line = reader.readLine()) != null) {
                        // The flag is tested before it is set, so the blank separator line itself
                        // is never parsed as data.
                        if (isContent) {
                            // Each data line holds latitude text in columns 0 to 4, longitude text
                            // in columns 6 to 10, and the height from column 12 on. These are
                            // passed as text and padded into keys without converting them to
                            // numbers.
                            geoidsValues.add(line.substring(0, 5), line.substring(6, 11), Double.parseDouble(line.substring(12)));
                        }
                        if (!isContent && line.equals("")) {
                            isContent = true;
                        }
                    }
                } catch (IOException e) {
                    // an unreadable asset leaves the geoids empty
                }
                geoids = geoidsValues;
                return null;
            }
        }.execute();
    }

    private static void loadWelvavexGGF(final String filename) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final Geoids geoidsValues = new Geoids();

                File file = new File(getGeoidsDir(), filename);
                // The whole file is read into memory. Its length is cast to int, so the file must
                // be smaller than 2 GB.
                int size = (int) file.length();
                byte[] bytes = new byte[size];
                int SIZE_OF_FLOAT = 4;

                // 4 * 36 + 2 = 146 bytes, the offset where the height values begin, so a shorter
                // file holds no heights. Returning here leaves the current grid unchanged.
                if (size < SIZE_OF_FLOAT * 36 + 2) {
                    return null;
                }

                try {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                    int index = 0;
                    index += buf.read(bytes, index, bytes.length);
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                byte[] minLatitudeArray = Arrays.copyOfRange(bytes, 48, 56);
                byte[] maxLatitudeArray = Arrays.copyOfRange(bytes, 56, 64);
                byte[] minLongitudeArray = Arrays.copyOfRange(bytes, 64, 72);
                byte[] maxLongitudeArray = Arrays.copyOfRange(bytes, 72, 80);

                byte[] stepSizeLatitudeArray = Arrays.copyOfRange(bytes, 80, 88);
                byte[] stepSizeLongitudeArray = Arrays.copyOfRange(bytes, 88, 96);

                byte[] latitudeRowsInGridArray = Arrays.copyOfRange(bytes, 96, 100);
                byte[] longitudeColumnsInGridArray = Arrays.copyOfRange(bytes, 100, 104);

                byte[] elipsoidalHeightsArray = Arrays.copyOfRange(bytes, 146 + 1, size);

                // Header doubles are little-endian and are rounded to 6 decimals so that the loop
                // coordinates derived from them produce the same key text as the lookups.
                minLatitude = NumberUtils.roundToDecimalPlaces(ByteBuffer.wrap(minLatitudeArray).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 6);
                maxLatitude = NumberUtils.roundToDecimalPlaces(ByteBuffer.wrap(maxLatitudeArray).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 6);
                minLongitude = NumberUtils.roundToDecimalPlaces(ByteBuffer.wrap(minLongitudeArray).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 6);
                maxLongitude = NumberUtils.roundToDecimalPlaces(ByteBuffer.wrap(maxLongitudeArray).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 6);

                stepSizeLatitude = NumberUtils.roundToDecimalPlaces(ByteBuffer.wrap(stepSizeLatitudeArray).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 6);
                stepSizeLongitude = NumberUtils.roundToDecimalPlaces(ByteBuffer.wrap(stepSizeLongitudeArray).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 6);

                int latitudeRowsInGrid = ByteBuffer.wrap(latitudeRowsInGridArray).order(ByteOrder.LITTLE_ENDIAN).getInt();
                int longitudeColumnsInGrid = ByteBuffer.wrap(longitudeColumnsInGridArray).order(ByteOrder.LITTLE_ENDIAN).getInt();

                // Written as negated comparisons so that a NaN step, for which NaN > 0 is false,
                // is also rejected along with zero and negative steps.
                if (!(stepSizeLatitude > 0) || !(stepSizeLongitude > 0)) {
                    return null;
                }

                // heights are stored row by row, from the northern edge down
                int i = 146;
                // Rows run from maxLatitude down and columns from minLongitude up, one 4-byte
                // float each. Example: latitudes 49.00 to 49.02 with step 0.01 give rows 49.02,
                // 49.01 and 49.00. Both loops also stop when the next float would reach the end of
                // the buffer.
                for (double lat = maxLatitude; (lat >= minLatitude) && i + SIZE_OF_FLOAT < size; lat = NumberUtils.roundToDecimalPlaces(lat - stepSizeLatitude, 6)) {
                    for (double lng = minLongitude; lng <= maxLongitude && i + SIZE_OF_FLOAT < size; lng = NumberUtils.roundToDecimalPlaces(lng + stepSizeLongitude, 6)) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, i, SIZE_OF_FLOAT);
                        geoidsValues.add(lat, lng, byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat());
                        i = i + SIZE_OF_FLOAT;
                    }
                }
                geoids = geoidsValues;
                return null;
            }
        }.execute();
    }

    /**
     * The file begins with six number lines: minimum latitude, minimum longitude, maximum
     * latitude, maximum longitude, then the longitude count and the latitude count. One height per
     * line follows.
     */
    private static void loadCarlsonSurvCEGSF(final String filename) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final Geoids geoidsValues = new Geoids();

                File file = new File(getGeoidsDir(), filename);

                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

                    String line;

                    minLatitude = Double.parseDouble(reader.readLine());
                    double lat = minLatitude;

                    minLongitude = Double.parseDouble(reader.readLine());
                    double lng = minLongitude;

                    maxLatitude = Double.parseDouble(reader.readLine());
                    maxLongitude = Double.parseDouble(reader.readLine());

                    double lngCount = Double.parseDouble(reader.readLine());
                    double latCount = Double.parseDouble(reader.readLine());

                    // The step is the span divided by the count. Example: longitudes 14 to 24 with
                    // a count of 1000 give a step of 0.01.
                    stepSizeLongitude = (maxLongitude - minLongitude) / lngCount;
                    stepSizeLatitude = (maxLatitude - minLatitude) / latCount;

                    // Heights fill the grid from the southern edge upward, west to east within
                    // each row, and parsing stops once the latitude passes the maximum.
                    while ((line = reader.readLine()) != null) {
                        geoidsValues.add(lat, lng, Double.parseDouble(line));

                        // Each coordinate is rounded to 6 decimals so repeated addition does not
                        // drift past the maximum and keys match what lookups compute.
                        lng = NumberUtils.roundToDecimalPlaces(lng + stepSizeLongitude, 6);

                        // Past the eastern edge, the column wraps to the western edge and the row
                        // moves one step north.
                        if (lng > maxLongitude) {
                            lng = minLongitude;
                            lat = NumberUtils.roundToDecimalPlaces(lat + stepSizeLatitude, 6);
                        }

                        if (lat > maxLatitude) {
                            break;
                        }
                    }
                } catch (IOException | NumberFormatException | NullPointerException e) {
                    e.printStackTrace();
                }

                geoids = geoidsValues;
                return null;
            }
        }.execute();
    }

    /**
     * Height at the cell's south-west corner. The four getN methods together return the corners of
     * the cell containing the point, and each gives null when the grid has no value at that key.
     */
    public static Double getN1(Double latitude, Double longitude) {
        double latitudeFloor = getLatitudeFloor(latitude);
        double longitudeFloor = getLongitudeFloor(longitude);

        return getElipsoidalHeight(latitudeFloor, longitudeFloor);
    }

    public static Double getN2(Double latitude, Double longitude) {
        // BigDecimal.valueOf works from each double's shortest decimal text, so adding the step
        // keeps exactly the decimal digits of both. Example: 49.23 plus 0.01 gives 49.24, which
        // matches the stored key.
        BigDecimal latitudeFloor = BigDecimal.valueOf(getLatitudeFloor(latitude));
        double longitudeFloor = getLongitudeFloor(longitude);

        latitudeFloor = latitudeFloor.add(BigDecimal.valueOf(stepSizeLatitude));

        return getElipsoidalHeight(latitudeFloor.doubleValue(), longitudeFloor);
    }

    /**
     * North-east corner: one step above in latitude and one step east in longitude.
     */
    public static Double getN3(Double latitude, Double longitude) {
        BigDecimal latitudeFloor = BigDecimal.valueOf(getLatitudeFloor(latitude));
        BigDecimal longitudeFloor = BigDecimal.valueOf(getLongitudeFloor(longitude));

        latitudeFloor = latitudeFloor.add(BigDecimal.valueOf(stepSizeLatitude));
        longitudeFloor = longitudeFloor.add(BigDecimal.valueOf(stepSizeLongitude));

        return getElipsoidalHeight(latitudeFloor.doubleValue(), longitudeFloor.doubleValue());
    }

    /**
     * South-east corner: same latitude floor, one longitude step east.
     */
    public static Double getN4(Double latitude, Double longitude) {
        double latitudeFloor = getLatitudeFloor(latitude);
        BigDecimal longitudeFloor = BigDecimal.valueOf(getLongitudeFloor(longitude));

        longitudeFloor = longitudeFloor.add(BigDecimal.valueOf(stepSizeLongitude));

        return getElipsoidalHeight(latitudeFloor, longitudeFloor.doubleValue());
    }

    /**
     * Requires a grid to be loaded; after cleanAllGeoidsData the grid field is null.
     */
    private static Double getElipsoidalHeight(double latitudeFloor, double longitudeFloor) {
        return geoids.getHeight(latitudeFloor, longitudeFloor);
    }

    /**
     * Snaps down to the nearest grid column. Example: min 14.05, step 0.01, longitude 14.237 gives
     * floor(18.7) = 18, so 14.23; the result is rounded to 6 decimals, as the loaders' keys are, so
     * rounding noise does not change the text key.
     */
    public static double getLongitudeFloor(Double longitude) {
        double ret = Math.floor((longitude - minLongitude) / stepSizeLongitude) * stepSizeLongitude + minLongitude;
        return NumberUtils.roundToDecimalPlaces(ret, 6);
    }

    /**
     * Same snapping for rows. Example: min 49, step 0.01, latitude 52.3456 gives floor(334.56) =
     * 334, so 49 + 3.34 = 52.34.
     */
    public static double getLatitudeFloor(Double latitude) {
        double ret = Math.floor((latitude - minLatitude) / stepSizeLatitude) * stepSizeLatitude + minLatitude;
        return NumberUtils.roundToDecimalPlaces(ret, 6);
    }

    public static double getStepSizeLatitude() {
        return stepSizeLatitude;
    }

    public static double getStepSizeLongitude() {
        return stepSizeLongitude;
    }

    /**
     * Maps a text key of latitude, a hyphen and longitude to a height. Numeric and text inputs
     * share one key form, so the asset text and the computed doubles address the same entries.
     */
    static class Geoids {
        private final Map<String, Double> geoidsMap;

        public Geoids() {
            this.geoidsMap = new HashMap<>();
        }

        public void add(String latitude, String longitude, double elipsoidalHeight) {
            // Text longer than 11 characters is cut to 11, the same length that addZeros pads
            // shorter text to, so every key part has a fixed width.
            if (latitude.length() > 11) {
                latitude = latitude.substring(0, 11);
            }
            if (longitude.length() > 11) {
                longitude = longitude.substring(0, 11);
            }
            geoidsMap.put(addZeros(latitude) + "-" + addZeros(longitude), elipsoidalHeight);
        }

        public void add(double latitude, double longitude, double elipsoidalHeight) {
            // String.valueOf gives the shortest text form of the double. Example: 49.1 becomes
            // 49.1, which is padded to 49.10000000, the same result as the asset text 49.10.
            String latitudeString = String.valueOf(latitude);
            String longitudeString = String.valueOf(longitude);
            add(latitudeString, longitudeString, elipsoidalHeight);
        }

        public Double getHeight(String latitude, String longitude) {
            if (latitude.length() > 11) {
                latitude = latitude.substring(0, 11);
            }
            if (longitude.length() > 11) {
                longitude = longitude.substring(0, 11);
            }
            return geoidsMap.get(addZeros(latitude) + "-" + addZeros(longitude));
        }

        public Double getHeight(double latitude, double longitude) {
            String latitudeString = String.valueOf(latitude);
            String longitudeString = String.valueOf(longitude);

            return getHeight(latitudeString, longitudeString);
        }

        // pads the coordinate text with zeros to 11 characters
        private String addZeros(String str) {
            // Only lengths 4 to 10 are padded; shorter text is left as it is.
            if (str.length() == 4) {
                str = str + "0000000";
            } else if (str.length() == 5) {
                str = str + "000000";
            } else if (str.length() == 6) {
                str = str + "00000";
            } else if (str.length() == 7) {
                str = str + "0000";
            } else if (str.length() == 8) {
                str = str + "000";
            } else if (str.length() == 9) {
                str = str + "00";
            } else if (str.length() == 10) {
                str = str + "0";
            }
            return str;
        }
    }

}
