/*
 * Draws one point symbol centred in the view and cross-fades it when the symbol changes.
 * setPointSymbolizer must run before the first draw or animated change, because onDraw and both
 * animated setters use the symbolizer it creates. Each animated setter fades alpha down to 0.2 for
 * half the duration. When that ends, it posts a runnable that swaps the style, redraws and fades
 * back to full alpha for the other half.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;

public class FontPreview extends View {

	/**
	 * Total cross-fade time in milliseconds; fade-out and fade-in each take half, 50 ms.
	 */
	private static final long CROSSFADE_DURATION = 100;
	
	private PointSymbolizer fontSymbolizer; 
	/**
	 * Reused on every draw so onDraw allocates nothing.
	 */
	private PointF canvasCenter;
	
	public FontPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clears the skip-drawing flag so onDraw is called.
		setWillNotDraw(false);
		canvasCenter = new PointF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputed on each draw from the canvas size, so the symbol stays centred after a
		// resize.
		canvasCenter.set(canvas.getWidth() *0.5f , canvas.getHeight() * 0.5f);
		DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, fontSymbolizer);
		
		super.onDraw(canvas);
	}
	
	public void setPointSymbolizer(PointSymbolizer symbolizer) {
		// Builds a separate symbolizer from the given one's name, scale range, style and font.
		// Size is fixed at 42 and colour at black, so every preview looks the same whatever the
		// source's size or colour, and later changes here don't touch the given object.
		fontSymbolizer = new PointSymbolizer(symbolizer.getSldName(), symbolizer.getMinScale(), symbolizer.getMaxScale());
		fontSymbolizer.setPointSize(42f, null);
		fontSymbolizer.setPointColor(Color.BLACK);
		fontSymbolizer.setPointStyle(symbolizer.getPointStyle());
		fontSymbolizer.setPointFontName(symbolizer.getPointFontName(), symbolizer.getPointFontFilePath());
		fontSymbolizer.setPointFontNumber(symbolizer.getPointFontNumber());
		
	}
	
	public void animatedSetFontGlyph(final MetaDatabaseHelper helper, final String font, final int glyphId) {
		animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
		   @Override
		   public void onAnimationEnd(Animator animation) {
			   
			   // Queues the swap and fade-in to run after this end callback returns.
			   post(new Runnable() {
				
				@Override
				public void run() {
					fontSymbolizer.setPointStyle(Marks.FONT);
					fontSymbolizer.setPointFontName(helper, font);
					fontSymbolizer.setPointFontNumber(glyphId);
					invalidate();
					
					// Clearing the listener stops the end of the fade-in from running the swap
					// again, since the view's animator keeps its listener between animate() calls.
					animate().alpha(1).setDuration(CROSSFADE_DURATION / 2)
					.setListener(null);
				}
			});
		   }
		});
	}
	
	public void animatedSetMark(final Marks mark) {
		animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
		   @Override
		   public void onAnimationEnd(Animator animation) {
			   
			   post(new Runnable() {
				
				@Override
				public void run() {
					fontSymbolizer.setPointStyle(mark);
					// Drops the font name and number left by an earlier glyph choice so the plain
					// mark is drawn.
					fontSymbolizer.clearFontProperties();
					invalidate();
					
					animate().alpha(1).setDuration(CROSSFADE_DURATION / 2)
					.setListener(null);
				}
			});
		   }
		});
	}
	
}
