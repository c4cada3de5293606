/*
 * Shows a polygon fill mark of the given shape, drawn once at construction into a bitmap the size
 * of the padded area and set as the image. The drawing settings go into a fill data set with black
 * colours and a stroke width of 4, which the fill factory draws.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import pl.com.norveno.android.sld.BitmapFillFactory;
import pl.com.norveno.android.sld.PolygonFillDataSet;
import pl.com.norveno.android.sld.ShapeSymbols;

public class PolygonFillMarkPreview extends OptionPreviewView {

	/**
	 * Stroke width handed to the fill data set for the mark outline.
	 */
	private static final int DEFAULT_STROKE_WIDTH = 4;
	
	private final ShapeSymbols shape;
	
	public PolygonFillMarkPreview(Context context, ShapeSymbols shape) {
		super(context);
		this.shape = shape;
		prepareView();
	}
	
	public PolygonFillMarkPreview(Context context, AttributeSet attrs, ShapeSymbols shape) {
		super(context, attrs);
		this.shape = shape;
		prepareView();
	}

	private void prepareView() {
		int size = getCanvasSize();
		PolygonFillDataSet dataSet = new PolygonFillDataSet();
		dataSet.setBitmapFillColor(Color.BLACK);
		dataSet.setMarkStrokeColor(Color.BLACK);
		dataSet.setMarkStrokeWidth((float) DEFAULT_STROKE_WIDTH);
		// The shape reaches the data set only as its toString text.
		dataSet.setMarkType(shape.toString());
		
		Bitmap previewBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas preparingCanvas = new Canvas(previewBitmap);
		
		// Draws onto the canvas-sized bitmap, so the mark keeps within the view's padding.
		BitmapFillFactory.drawMarkOnCanvas(dataSet, preparingCanvas);
		
		setImageBitmap(previewBitmap);
		
	}
}
