/*
 * Decodes image files at a reduced size and builds resolution ranges, either in pixels or as
 * ground resolution from the drone's sensor width, its focal length and the flight height.
 * resizeBitmap chooses between power-of-two subsampling during decode and decoding the full image
 * then scaling it. The resolution methods read only the image bounds, not its pixels. They share
 * COEFFICIENT with resolutionCmToWidth, which solves the same formula for the pixel width.
 */
package pl.com.jaldetra.dronedata.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import pl.com.jaldetra.dronedata.datamodels.ExportConfig;
import pl.com.jaldetra.dronedata.datamodels.ResolutionRange;
import pl.com.jaldetra.dronedata.dto.Drone;

public class BitmapUtil {
    /** Tag for logging. */
    public static final String TAG = BitmapUtil.class.getSimpleName();
    /**
     * Multiplier in both ground-resolution formulas; getResolutionCm and resolutionCmToWidth stay
     * inverse only while they read the same value.
     */
    public static float COEFFICIENT = 90f;
    public static Bitmap resizeBitmap(String path, float scale) {
        // Exactly 0.5, 0.25 and 0.125 become sample sizes 2, 4 and 8; any other scale decodes the
        // full image first.
        if(scale == 0.5D || scale == 0.25D || scale == 0.125D){
            return resizeBitmapWithSample(path, scale);
        } else {
            // Scales above 1 are clamped to 1, so this path never enlarges; a 4000 px wide image
            // at 0.3 becomes 1200 px.
            scale = Math.min(scale,1f);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false; //prevent resize to screen density by android
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
        }
    }

    public static Bitmap resizeBitmapWithSample(String path, float scale){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size is 1/scale, so 0.25 gives 4 and a 4000×3000 file decodes as 1000×750.
        options.inSampleSize = (int) (1f/scale);
        options.inJustDecodeBounds = false;
        options.inScaled = false; //prevent resize to screen density by android
        return BitmapFactory.decodeFile(path, options);
    }

    public static ResolutionRange getResolutionPx(String filePath, int targetWidth) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bitmapOptions);
        ResolutionRange range = new ResolutionRange(true, targetWidth, bitmapOptions.outWidth);
        range.sourceWidth = bitmapOptions.outWidth;
        range.sourceHeight = bitmapOptions.outHeight;
        return range;
    }

    public static ResolutionRange getResolutionCm(String filePath, Drone drone, ExportConfig config, int targetWidth) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bitmapOptions);

        // Resolution = sensorWidth × flightHeight × COEFFICIENT ÷ (focalLength × width); for
        // example 13.2 × 100 × 90 ÷ (8.8 × 5472) ≈ 2.47 for the source width.
        float resolutionFrom = (drone.sensorWidth * config.getFlightHeight() * COEFFICIENT) / (drone.focalLength * bitmapOptions.outWidth);
        float resolutionTo = (drone.sensorWidth * config.getFlightHeight() * COEFFICIENT) / (drone.focalLength * targetWidth);

        // The lower bound is raised to at least 3, so the 2.47 above becomes 3.
        ResolutionRange range = new ResolutionRange(false, Math.max(resolutionFrom, 3), resolutionTo);
        range.sourceWidth = bitmapOptions.outWidth;
        range.sourceHeight = bitmapOptions.outHeight;
        return range;
    }

    public static float resolutionCmToWidth(float resCm, Drone drone, float flightHeight){
        // Inverse of the formula above: with the same drone and height, 3 gives 118800 ÷ (3 × 8.8)
        // = 4500 px.
        return (drone.sensorWidth * flightHeight * COEFFICIENT) / (resCm * drone.focalLength);
    }

}
