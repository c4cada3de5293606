/*
 * Wraps Apache Commons Imaging to read, edit and rewrite the EXIF metadata of JPEG files. An
 * instance loads a file's EXIF into a mutable TiffOutputSet. removeThumbnail drops the directories
 * that hold embedded JPEG data, and save writes another JPEG's image data to a destination file
 * with the held metadata. The static getLatLong path reads the GPS directory from a stream,
 * formats each coordinate as three numerator/denominator parts and converts them into signed
 * decimal degrees.
 */
package pl.com.jaldetra.dronedata;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class ExifInterface {

    public static final String TAG = ExifInterface.class.getSimpleName();

    private TiffOutputSet outputSet;

    /**
     * The file must be a JPEG with EXIF data: the metadata is cast to JpegImageMetadata and its
     * EXIF is used without a null check, so other input ends in an exception.
     */
    public ExifInterface(File file) throws IOException, ImageReadException, ImageWriteException {
        JpegImageMetadata meta = (JpegImageMetadata) Imaging.getMetadata(file);
        outputSet = meta.getExif().getOutputSet();
    }

    /**
     * Returns null when the stream has no metadata or no EXIF, when the GPS directory or any of
     * the four latitude and longitude fields is missing, or when the values cannot be converted.
     */
    public static double[] getLatLong(InputStream in) throws IOException, ImageReadException {
        JpegImageMetadata jpegImageMetadata = (JpegImageMetadata) Imaging.getMetadata(in, null);
        if (jpegImageMetadata == null)
            return null;
        TiffImageMetadata tiffImageMetadata = jpegImageMetadata.getExif();
        if (tiffImageMetadata == null)
            return null;
        return getLatLong(tiffImageMetadata);
    }

    private static double[] getLatLong(TiffImageMetadata exifMetadata) {
        TiffDirectory exifGpsTag = exifMetadata.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_GPS);
        if (exifGpsTag == null)
            return null;
        try {

            TiffField GPS_TAG_GPS_LATITUDE_REF = exifGpsTag.findField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
            TiffField GPS_TAG_GPS_LATITUDE = exifGpsTag.findField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);

            TiffField GPS_TAG_GPS_LONGITUDE_REF = exifGpsTag.findField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
            TiffField GPS_TAG_GPS_LONGITUDE = exifGpsTag.findField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);

            if (GPS_TAG_GPS_LATITUDE_REF != null &&
                    GPS_TAG_GPS_LATITUDE != null &&
                    GPS_TAG_GPS_LONGITUDE_REF != null &&
                    GPS_TAG_GPS_LONGITUDE != null) {

                // Each coordinate is read as three rationals, for degrees, minutes and seconds;
                // fewer parts throw, and the catch below turns that into a null result.
                RationalNumber[] GPS_TAG_GPS_LATITUDE_VALUE =
                        (RationalNumber[]) GPS_TAG_GPS_LATITUDE.getValue();
                RationalNumber[] GPS_TAG_GPS_LONGITUDE_VALUE =
                        (RationalNumber[]) GPS_TAG_GPS_LONGITUDE.getValue();

                double[] latlon = new double[2];

                // The rationals become strings such as 52/1,13/1,3000/100 only so that
                // convertRationalLatLonToFloat can parse them back.
                String latitudeStr = rationalToString(GPS_TAG_GPS_LATITUDE_VALUE[0]) + "," +
                        rationalToString(GPS_TAG_GPS_LATITUDE_VALUE[1]) + "," +
                        rationalToString(GPS_TAG_GPS_LATITUDE_VALUE[2]);
                String latitudeRefStr = GPS_TAG_GPS_LATITUDE_REF.getStringValue();

                String longitudeStr = rationalToString(GPS_TAG_GPS_LONGITUDE_VALUE[0]) + "," +
                        rationalToString(GPS_TAG_GPS_LONGITUDE_VALUE[1]) + "," +
                        rationalToString(GPS_TAG_GPS_LONGITUDE_VALUE[2]);
                String longitudeRefStr = GPS_TAG_GPS_LONGITUDE_REF.getStringValue();

                latlon[0] = convertRationalLatLonToFloat(latitudeStr, latitudeRefStr);
                latlon[1] = convertRationalLatLonToFloat(longitudeStr, longitudeRefStr);

                return latlon;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Keeps only the directories without raw JPEG image data, which is where an embedded thumbnail
     * is stored; if building the new set fails, the old set stays unchanged.
     */
    public void removeThumbnail() {
        try {
            TiffOutputSet newSet = new TiffOutputSet(outputSet.byteOrder);
            for (TiffOutputDirectory directory: outputSet.getDirectories()) {
                org.apache.commons.imaging.formats.tiff.JpegImageData jpegData = directory.getRawJpegImageData();
                if (jpegData == null){
                    newSet.addDirectory(directory);
                }
            }
            outputSet = newSet;
        } catch (ImageWriteException e) {
            Log.e(TAG, "Could not remove thumbnail data");
            e.printStackTrace();
        }
    }

    /**
     * Writes source's image data with the held metadata to destination without re-encoding, and
     * returns false instead of throwing on read or write errors. Source and destination must be
     * different files, because destination is opened and truncated first.
     */
    public boolean save(File source, File destination){
        try(FileOutputStream fos = new FileOutputStream(destination);
            OutputStream os = new BufferedOutputStream(fos);) {
            new ExifRewriter().updateExifMetadataLossless(source, os, outputSet);
        } catch (IOException | ImageWriteException | ImageReadException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Example: 52/1,13/1,3000/100 with ref N gives 52 + 13/60 + 30/3600 = 52.225, and ref S or W
     * negates it; malformed input ends in an IllegalArgumentException.
     */
    public static float convertRationalLatLonToFloat(
            String rationalString, String ref) {
        try {
            String[] parts = rationalString.split(",");
            String[] pair;

            pair = parts[0].split("/");
            double degrees = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            pair = parts[1].split("/");
            double minutes = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            pair = parts[2].split("/");
            double seconds = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());
            double result = degrees + (minutes / 60) + (seconds / 3600);
            if ((ref.equals("S") || ref.equals("W"))) {
                return (float) -result;
            }
            return (float) result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Produces the numerator/divisor form that convertRationalLatLonToFloat splits on the slash.
     */
    public static String rationalToString(final RationalNumber r) {
        return r.numerator + "/" + r.divisor;
    }
}
