/*
 * Holds a polygon style made of an optional Stroke and an optional Fill, and builds cached Paints
 * for the outline and interior on first request. Setters that change the stroke or fill drop the
 * matching cached Paint so the next getter rebuilds it. The main color is the pattern mark's
 * stroke color when the fill is a pattern and the solid fill color otherwise, and the color
 * setters write to whichever applies. Stroke and fill are parcelled after the superclass fields,
 * in the order the Parcel constructor reads them.
 */
package pl.com.norveno.android.sld;

import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Parcel;

public class PolygonSymbolizer extends BaseSymbolizer {

	public static final Creator<PolygonSymbolizer> CREATOR = new Creator<PolygonSymbolizer>() {

		@Override
		public PolygonSymbolizer createFromParcel(Parcel in) {
			return new PolygonSymbolizer(in);
		}

		@Override
		public PolygonSymbolizer[] newArray(int size) {
			return new PolygonSymbolizer[size];
		}

	};
	
	private Stroke stroke = null;
	private Fill fill = null;
	private Paint polygonFillPaint = null;
	private Paint polygonStrokePaint = null;

	public PolygonSymbolizer(String layerTag, float transparencyPercent, float brightnessPercent) {
		super(layerTag, transparencyPercent, brightnessPercent);

	}

	public PolygonSymbolizer(Parcel in) {
		super(in);
		stroke = in.readParcelable(Stroke.class.getClassLoader());
		fill = in.readParcelable(Fill.class.getClassLoader());
	}
	
	public PolygonSymbolizer(PolygonSymbolizer source) {
		super(source);
		// Stroke and fill are copied only when present.
		this.stroke = source.stroke == null ? null : source.stroke.clone();
		this.fill = source.fill == null ? null : source.fill.clone();
	}

	public Stroke getStroke() {
		return stroke;
	}

	public Fill getFill() {
		return fill;
	}

	/*
	 * getPolygonStrokePaint
	 */
	public Paint getPolygonStrokePaint() {
		if (polygonStrokePaint != null) {
			return polygonStrokePaint;
		} else {
			polygonStrokePaint = createPolygonStrokePaint();
			return polygonStrokePaint;
		}
	}

	/*
	 * setStroke
	 * setStrokeDashArray
	 * setStrokeColor
	 * setStrokeWidth
	 * 
	 */
	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
		resetPolygonStrokePaint();
	}

	
	/**
	 * Changing the dash array or width resets the cached stroke Paint, so it is rebuilt with
	 * the new values.
	 */
	public void setStrokeDashArray(float[] strokeDashArray) {
		// Does nothing when the polygon has no stroke.
		if (this.stroke == null) return;
			this.stroke.setStrokeDashArray(strokeDashArray);
			resetPolygonStrokePaint();
	}

	public void setStrokeColor(int strokeColor) {
		if (this.stroke == null) return;
			this.stroke.setStrokeColor(strokeColor);
			resetPolygonStrokePaint();
	}
	
	public void setStrokeWidth(int strokeWidth) {
		if (this.stroke == null) return;
			this.stroke.setStrokeWidth(strokeWidth);
			resetPolygonStrokePaint();
	}

	/*
	 * setFill
	 * getMainColor
	 */
	public void setFill(Fill fill) {
		this.fill = fill;
		resetPolygonFillPaint();
	}
	
	public int getMainColor() {
		return hasPatternFill()? 
				fill.getPatternFillColor() :
				fill.getFillColor();
	}
	
	public int getMainColorWithoutAlpha() {
		int color = getMainColor();
		// Forces full opacity while keeping the RGB, e.g. 0x80336699 becomes 0xFF336699.
		return Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color));
	}
	
	public void setMainColorPreservingAlpha(int color) {
		// Keeps the current alpha and takes only RGB from the argument: current 0x40FFFFFF and
		// argument 0xFF00FF00 give 0x4000FF00.
		int alphaByte = Color.alpha(getMainColor());
		color = Color.argb(alphaByte, Color.red(color), Color.green(color), Color.blue(color));
		setMainColor(color);
	}

	public void setMainColor(int color) {
		if (hasPatternFill()) {
			// Pattern fills keep the color on their mark stroke, so the fill paint is rebuilt.
			fill.setFillMarkStrokeColor(color);
			resetPolygonFillPaint();
		} else {
			// For a solid fill the alpha is also stored as fill opacity, and a cached paint is
			// recolored in place; setColor also sets the paint's alpha, so it stays in step with
			// that opacity.
			int alpha = Color.alpha(color);
			fill.setFillColor(color);
			fill.setFillOpacity(alpha);
			if (polygonFillPaint != null) polygonFillPaint.setColor(color);
		}
	}
	
	public void setFillColorAlpha(int alphaByte) {
		int currentColor = getMainColor();
		// Keeps the RGB and swaps the alpha, e.g. alpha 0x80 on 0xFF112233 gives 0x80112233.
		int newColor = Color.argb(alphaByte, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));
		setMainColor(newColor);
	}

	/*
	 * createPolygonStrokePaint
	 * resetPolygonStrokePaint
	 */
	private Paint createPolygonStrokePaint() {

		// Returns null with no stroke or no stroke color; opacity is set after the color, so it
		// replaces the color's alpha.
		if (stroke == null) return null;
		if (stroke.getStrokeColor() == null) return null;

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		paint.setColor(stroke.getStrokeColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke.getStrokeWidth());
		paint.setPathEffect(new DashPathEffect(stroke.getStrokeDashArray(), 0));

		paint.setAlpha(stroke.getStrokeOpacity());

		return paint;
	}

	private void resetPolygonStrokePaint() {
		polygonStrokePaint = null;
	}

	
	/*
	 * getFillPatternType
	 * setFillPattern
	 * 
	 */
	public String getFillPatternType() {
		return fill == null? null : fill.getFillMark();
	}
	
	public void setFillPattern(ShapeSymbols pattern) {
		if (fill == null) return;
			// The pattern is stored by its enum name and the fill paint rebuilt; without a fill
			// nothing changes.
			fill.setFillMark(pattern.toString());
			resetPolygonFillPaint();
	}
	
	public boolean hasNoStroke() {
		return stroke == null; 
	}
	
	public boolean hasSolidStroke() {
		return !hasNoStroke() && stroke.isSolidLine();
	}

	public boolean hasNoFill() {
		return fill == null; 
	}
	
	public boolean hasPatternFill() {
		return !hasNoFill() && fill.isPatternFill();
	}
	
	/*
	 * getPolygonFillPaint
	 * getBitmapShader
	 * createPolygonFillPaint
	 * resetPolygonFillPaint
	 * 
	 */
	public Paint getPolygonFillPaint() {
		if (polygonFillPaint != null) {
			return polygonFillPaint;
		} else {
			polygonFillPaint = createPolygonFillPaint();
			return polygonFillPaint;
		}
	}

	private BitmapShader getBitmapShader() {
		return new BitmapShader(fill.getGraphicsFillBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	private Paint createPolygonFillPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(false);

		if (fill == null) return null;
		
			if (fill.getGraphicsFillBitmap() == null) {
				// A fill with neither a bitmap nor a color gives no paint.
				if (fill.getFillColor() == null) return null;
				paint.setColor(fill.getFillColor());
				paint.setStyle(Paint.Style.FILL);
			} else {
				// A fill bitmap takes priority over the fill color and is repeated in both
				// directions across the polygon.
				paint.setShader(getBitmapShader());
			}

			// Fill opacity is applied last, replacing the alpha of the fill color.
			paint.setAlpha(fill.getFillOpacity());
			return paint;
		
	}

	private void resetPolygonFillPaint() {
		polygonFillPaint = null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(stroke, flags);
		dest.writeParcelable(fill, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}	
}
