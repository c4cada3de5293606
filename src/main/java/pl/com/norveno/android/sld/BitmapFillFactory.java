/*
 * Draws one square tile for a polygon pattern fill. generateFillBitmap makes an ARGB bitmap whose
 * side is the data set's mark size and paints its background color. drawMarkOnCanvas then picks a
 * drawing routine from the mark type and draws lines or a circle in the mark stroke paint.
 * Diagonal marks also draw parallel copies shifted by one tile, so a thick stroke reaches into the
 * tile corners.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import pl.com.norveno.android.libs.properties.AppProperties;

public class BitmapFillFactory {

	private static final boolean DEBUG = false;
	private static final String TAG = "BitmapFillFactory";

    public Bitmap generateFillBitmap(PolygonFillDataSet dataSet){
            // The float mark size is cast to int, so 12.7 gives a 12 by 12 tile; a size below 1
            // gives zero, and Bitmap.createBitmap throws IllegalArgumentException.
            Bitmap fillBitmap = Bitmap.createBitmap((int)dataSet.getMarkSize(),
                            (int)dataSet.getMarkSize(), Bitmap.Config.ARGB_8888);
            Canvas cFill = new Canvas(fillBitmap);

            prepareCanvas(cFill, dataSet);
            drawMarkOnCanvas(dataSet, cFill);

            return fillBitmap;
    }

	public static void drawMarkOnCanvas(PolygonFillDataSet dataSet, Canvas cFill) {
		// The mark type is upper-cased with the English locale, so a lowercase name such as slash
		// matches SLASH whatever the device locale. A null mark type throws NullPointerException,
		// and a name that matches no constant makes valueOf throw IllegalArgumentException. A
		// constant without a case here leaves only the background.
		switch (ShapeSymbols.valueOf(dataSet.getMarkType().toUpperCase(Locale.ENGLISH))) {
		    case BACKSLASH:
		    	drawBackslashMarkOnCanvas(cFill, dataSet);
		    break;
	
		    case SLASH:
		    	drawSlashMarkOnCanvas(cFill, dataSet);
		    break;
		
		    case VERTLINE:
				drawVertlineMarkOnCanvas(cFill, dataSet);
			break;
			
		    case HORLINE:
				drawHorlineMarkOnCanvas(cFill, dataSet);
			break;
			
		    case DOT:
				drawDotMarkOnCanvas(cFill, dataSet);
			break;
			
		    case PLUS:
				drawPlusMarkOnCanvas(cFill, dataSet);
			break;
			
		    case TIMES:
				drawTimesMarkOnCanvas(cFill, dataSet);
			break;
			
		    case OARROW:
				drawOarrowOnCanvas(cFill, dataSet);
			break;
			
		    case CARROW:
				drawCarrowOnCanvas(cFill, dataSet);
		    break;
		}
	}

    private void prepareCanvas(Canvas cFill, PolygonFillDataSet dataSet) {
        // A null background leaves the tile transparent, because color 0 has zero alpha.
        if(dataSet.getBitmapFillColor() != null){
            cFill.drawColor(dataSet.getBitmapFillColor());
		} else {
			cFill.drawColor(0);
        }
	}

	/**
	 * Adds a vertical line along the left edge, which closes the open arrow drawn after it.
	 */
	private static void drawCarrowOnCanvas(Canvas cFill, PolygonFillDataSet dataSet){
            cFill.drawLine(0, 0, 0, cFill.getHeight() , dataSet.getMarkStrokePaint());
            drawOarrowOnCanvas(cFill, dataSet);
    }
	
    /**
     * Two lines run from the top-left and bottom-left corners to the middle of the right edge,
     * forming an arrowhead that points right; the height is halved in integer math, so with height
     * 15 they meet at y 7.
     */
    private static void drawOarrowOnCanvas(Canvas cFill, PolygonFillDataSet dataSet){
            cFill.drawLine(0, 0, cFill.getWidth(), cFill.getHeight()/2, dataSet.getMarkStrokePaint());
            cFill.drawLine(0, cFill.getHeight(), cFill.getWidth(), cFill.getHeight()/2, dataSet.getMarkStrokePaint());
    }
	
	private static void drawTimesMarkOnCanvas(Canvas cFill,
			PolygonFillDataSet dataSet) {
		drawBackslashMarkOnCanvas(cFill, dataSet);
		drawSlashMarkOnCanvas(cFill, dataSet);
	}

	private static void drawPlusMarkOnCanvas(Canvas cFill,
			PolygonFillDataSet dataSet) {
        cFill.drawLine(0, cFill.getHeight() / 2, cFill.getWidth(), cFill.getHeight() / 2, dataSet.getMarkStrokePaint());
        cFill.drawLine(cFill.getWidth() / 2, 0, cFill.getWidth() / 2, cFill.getHeight(), dataSet.getMarkStrokePaint());
	}

	private static void drawDotMarkOnCanvas(Canvas cFill,
			PolygonFillDataSet dataSet) {
		// The dot's diameter equals the stroke width, so width 4 gives radius 2, centered in the
		// tile.
		float radius = dataSet.getMarkStrokeWidth() / 2;
		// small artifact - patterns overlay can`t be big enough to properly draw all points
		cFill.drawCircle(cFill.getWidth() / 2, cFill.getHeight() / 2, radius, dataSet.getMarkStrokePaint());
	}

	private static void drawVertlineMarkOnCanvas(Canvas cFill,
			PolygonFillDataSet dataSet) {
        cFill.drawLine(cFill.getWidth() / 2, 0, cFill.getWidth() / 2, cFill.getHeight(), dataSet.getMarkStrokePaint());
	}

	private static void drawHorlineMarkOnCanvas(Canvas cFill,
			PolygonFillDataSet dataSet) {
        cFill.drawLine(0, cFill.getHeight() / 2, cFill.getWidth(), cFill.getHeight() / 2, dataSet.getMarkStrokePaint());
	}

    /**
     * The first line runs from corner to corner. The second passes through (0, h) and the third
     * through (w, 0); both are parallel to the first and one tile height below and above it, so a
     * thick stroke also covers the bottom-left and top-right corners.
     */
    private static void drawBackslashMarkOnCanvas(Canvas cFill, PolygonFillDataSet dataSet){
            cFill.drawLine(0, 0, cFill.getWidth(), cFill.getHeight(), dataSet.getMarkStrokePaint());
            // STRANGE BEHAVIOR? x -> -x
            cFill.drawLine(-cFill.getWidth(), 0, cFill.getWidth(), 2 * cFill.getHeight(), dataSet.getMarkStrokePaint());
            cFill.drawLine(0, -cFill.getHeight(), 2 * cFill.getWidth(), cFill.getHeight(), dataSet.getMarkStrokePaint());
    }
	
	/**
	 * Mirror of the backslash mark: the anti-diagonal from top-right to bottom-left, plus parallel
	 * lines through (0, 0) and (w, h) that cover the top-left and bottom-right corners.
	 */
	private static void drawSlashMarkOnCanvas(Canvas cFill,
			PolygonFillDataSet dataSet) {
		cFill.drawLine(cFill.getWidth(), 0, 0, cFill.getHeight(), dataSet.getMarkStrokePaint());
        // STRANGE BEHAVIOR? x -> -x
		cFill.drawLine(cFill.getWidth(), -cFill.getHeight(), -cFill.getWidth(), cFill.getHeight(), dataSet.getMarkStrokePaint());
		cFill.drawLine(2 * cFill.getWidth(), 0, 0, 2 * cFill.getHeight(), dataSet.getMarkStrokePaint());
	}
	

	
	private void saveToFile(Bitmap b, String color, String lineColor, String width) {
		FileOutputStream f = null;
		try {
			File dir = new File(AppProperties.getInstance().getCachePath());
			File file = new File(dir.getParent() , color + "_w" + width + "_s" + lineColor + ".png");
			f = new FileOutputStream(file);
			b.compress(Bitmap.CompressFormat.PNG, 90, f);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (f != null)
					f.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
	}
}
