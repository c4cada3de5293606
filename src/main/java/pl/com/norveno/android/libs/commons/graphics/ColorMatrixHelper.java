/*
 * Fills a caller's Android ColorMatrix with fixed 4x5 transforms: a contrast and lightness
 * adjustment, and two grayscale conversions that write one weighted luminance into R, G and B
 * while alpha passes through unchanged.
 */
package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.ColorMatrix;

public final class ColorMatrixHelper {
    
    public static void setContrastFilter(ColorMatrix matrix, float contrast, float lightness) {
        if (matrix == null) {
            throw new IllegalArgumentException("Color matrix cannot be a null value.");
        }
        
        if (contrast < 0) {
            throw new IllegalArgumentException(String.format("Contrast value cannot be less than zero (%f).", contrast));
        }
        
        if ((lightness < -1.0f) || (lightness > 1.0f)) {
            throw new IllegalArgumentException(String.format("Lightness (%f) out of range [-1, 1].", lightness));
        }
        
        // Each colour channel becomes contrast*c + (1-contrast)*(128-128*lightness). With contrast
        // 2 and lightness 0 the offset is -128, so 128 stays 128 and 200 becomes 272 before
        // clamping; lightness 1 makes the offset 0, leaving pure scaling.
        matrix.set(new float[] {
                contrast, 0, 0, 0, (-1.0f * contrast + 1.0f) * (128.0f - lightness * 128.0f), 
                0, contrast, 0, 0, (-1.0f * contrast + 1.0f) * (128.0f - lightness * 128.0f), 
                0, 0, contrast, 0, (-1.0f * contrast + 1.0f) * (128.0f - lightness * 128.0f), 
                0, 0, 0, 1, 0
        });
    }
    
    public static void setGrayscaleSimpleFilter(ColorMatrix matrix) {
        matrix.set(new float[] {
                0.333f, 0.333f, 0.333f, 0, 0, 
                0.333f, 0.333f, 0.333f, 0, 0,
                0.333f, 0.333f, 0.333f, 0, 0, 
                0,      0,      0,      1, 0
        });
    }
    
    public static void setGrayscaleCCIR601Filter(ColorMatrix matrix) {
        // The weights 0.299, 0.587 and 0.114 add up to 1, so white stays white.
        matrix.set(new float[] {
                0.299f, 0.587f, 0.114f, 0, 0, 
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0, 
                0,      0,      0,      1, 0
        });
    }
}
