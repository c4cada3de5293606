/*
 * Shows a single point mark, drawn once at construction into a bitmap the size of the padded area
 * and set as the image. Changing the mark afterwards is not possible, since it is final.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;

public class PointSymbolOptionPreview extends OptionPreviewView {

	private final Marks mark;
	private PointSymbolizer previewSymbolizer;
	
	public PointSymbolOptionPreview(Context context, Marks mark) {
		super(context);
		this.mark = mark;
		prepareView();
	}

	public PointSymbolOptionPreview(Context context, AttributeSet attrs, Marks mark) {
		super(context, attrs);
		this.mark = mark;
		prepareView();
	}
	
	public Marks getMark() {
		return mark;
	}
	
	private void prepareView() {
		// Valid here because the base constructor has already set the padding from resources.
		int size = getCanvasSize();
		// Empty name and zero scale range; only style, size and colour are set for this preview.
		previewSymbolizer = new PointSymbolizer("", 0, 0);
		previewSymbolizer.setPointStyle(mark);
		// The mark fills 90% of the canvas: a 40 px canvas gives size 36.
		previewSymbolizer.setPointSize((int)(size * 0.9), null);
		previewSymbolizer.setPointColor(Color.BLACK);
		
		
		Bitmap previewBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas preparingCanvas = new Canvas(previewBitmap);
		float c;
		// size / 2 is integer division before widening, so a 41 px canvas centres at 20.0.
		DrawGeometry.drawPointOnCanvas(preparingCanvas, new PointF(c = size / 2, c), previewSymbolizer);
		
		// The bitmap is fixed; a later size change does not redraw it.
		setImageBitmap(previewBitmap);
	}
}
