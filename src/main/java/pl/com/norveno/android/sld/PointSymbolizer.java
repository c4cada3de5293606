/*
 * Holds the drawing settings for point features (mark shape, size, border width, color, opacity, a
 * font glyph and an optional outline stroke) and turns them into Android Paint objects on demand.
 * Each Paint is built on first request and cached. Setters that change a value a paint depends on
 * drop the cached paint so the next getter rebuilds it, while setPointSize resizes cached paints
 * in place. Sizes given with DisplayMetrics are converted from dip to pixels before they are
 * stored. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * after the superclass part, so both must change together.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;

public class PointSymbolizer extends BaseSymbolizer {

	private static final String TAG = PointSymbolizer.class.getSimpleName();
	private static final String TTF_EXTENSION = ".ttf";
	public static final Creator<PointSymbolizer> CREATOR = new Creator<PointSymbolizer>() {

		@Override
		public PointSymbolizer createFromParcel(Parcel in) {
			return new PointSymbolizer(in);
		}

		@Override
		public PointSymbolizer[] newArray(int size) {
			return new PointSymbolizer[size];
		}

	};
	private Marks pointStyle;
	private float marksBorderWidth;
	private float pointSize;

	/**
	 * Mark shapes. isShape is set for geometric marks, and hasFill decides in createPointPaint
	 * whether the mark is painted filled or as an outline of marksBorderWidth.
	 */
	public enum Marks {
		CIRCLE_WITH_FILL(true, true),
		CIRCLE_WITHOUT_FILL(true, false),
		SQUARE(true, true),
		TRIANGLE(true, true),
		CROSS(true, false),
		X(true, false),
		STAR(true, true),
		FONT(false, false),
		LABEL(false, false),
		GRAPHICS(false, false),
		CARROW(true, true);
		
		final public boolean isShape;
		final public boolean hasFill;
		
		private Marks(boolean isShape, boolean hasFill) {
			this.isShape = isShape;
			this.hasFill = hasFill;
		}
		/**
		 * Both circle variants share the name "circle"; any other mark gives its constant name in
		 * lower case, e.g. CARROW gives "carrow". The English locale keeps the result the same
		 * whatever the device language.
		 */
		static String getNormalizedName(Marks marks) {
			if (CIRCLE_WITH_FILL.equals(marks) || CIRCLE_WITHOUT_FILL.equals(marks)) {
				return "circle";
			} else {
				return marks.toString().toLowerCase(Locale.ENGLISH);
			}
		}
	};

	final private static int defaultOpacity = 255;
	final private static int defaultPointColor = Color.parseColor("#FF000000");

	private Typeface signTypeface = null;
	private String pointFontName = null;
	private String pointFontFilePath = null;
	private int pointFontNumber;
	private int pointOpacity = defaultOpacity;
	private String pointGraphicsFilePath = null;
	private int pointColor = defaultPointColor;
	private String tipRotationAngle = null;
	private String tipMarkLocation = null;
	private Stroke stroke = null;

	private Paint fontPaint = null;
	private Paint pointPaint = null;
	private Paint pointStrokePaint = null;

	public PointSymbolizer(String layerTag, float transparencyPercent, float brightnessPercent) {
		super(layerTag, transparencyPercent, brightnessPercent);
	}

	public PointSymbolizer(Parcel in) {
		super(in);
		// A null name means pointStyle was null when written, so it is read back as null.
		String pointStyleName = in.readString();
		pointStyle = pointStyleName == null? null : Marks.valueOf(pointStyleName);
		marksBorderWidth = in.readFloat();
		pointSize = in.readFloat();
		pointFontName = in.readString();
		pointFontFilePath = in.readString();
		pointFontNumber = in.readInt();
		pointOpacity = in.readInt();
		pointGraphicsFilePath = in.readString();
		pointColor = in.readInt();
		tipRotationAngle = in.readString();
		tipMarkLocation = in.readString();
		stroke = in.readParcelable(Stroke.class.getClassLoader());
	}

	public String getPointGraphicsFilePath() {
		return pointGraphicsFilePath;
	}

	public void setPointGraphicsFileName(String pointGraphicsFileName) {
	}

	public void setPointOpacity(int pointOpacity) {
		if (this.pointOpacity != pointOpacity) {
			this.pointOpacity = pointOpacity;
			resetPointPaint();
		}
	}

	public int getPointOpacity() {
		return pointOpacity;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}
	
	public void setMarksBorderWidth(float width, DisplayMetrics dm) {
		// The width is compared after conversion, so repeating the same dip value on the same
		// screen keeps the cached paints.
		float newWidth = calculateDipSize(width, dm);
		if (marksBorderWidth != newWidth) {
			marksBorderWidth = newWidth;
			resetPointPaint();
		}
	}

	public String getTipRotationAngle() {
		return tipRotationAngle;
	}

	public void setTipRotationAngle(String tipRotationAngle) {
		this.tipRotationAngle = tipRotationAngle;
	}

	public String getTipMarkLocation() {
		return tipMarkLocation;
	}

	public void setTipMarkLocation(String tipMarkLocation) {
		this.tipMarkLocation = tipMarkLocation;
	}

	public int getPointColor() {
		return pointColor;
	}

	public String getPointFontName() {
		return pointFontName;
	}

	public String getPointFontFilePath() {
		return pointFontFilePath;
	}

	public void setPointSize(float pointSize, DisplayMetrics dm) {
		float newSize = calculateDipSize(pointSize, dm);
		if (this.pointSize != newSize) {
			this.pointSize = newSize;
			// Cached paints are resized in place rather than dropped; the font paint keeps twice
			// the point size, e.g. 10 px gives text size 20, matching createFontPaint.
			if (pointPaint != null) pointPaint.setTextSize(newSize);
			if (fontPaint != null) fontPaint.setTextSize(newSize * 2f);
		}
	}

	/**
	 * With no DisplayMetrics the value is used unchanged; otherwise it is scaled by the screen
	 * density, e.g. 4 dip at density 2.0 gives 8 px.
	 */
	private float calculateDipSize(float pixels, DisplayMetrics dm) {
		return dm == null? pixels : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, dm);
	}

	public Marks getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(Marks pointStyle) {
		if (this.pointStyle != pointStyle) {
			this.pointStyle = pointStyle;
			resetPointPaint();
		}
	}

	/**
	 * Looks up the font file through the style resources, adding ".ttf" when the name lacks it, so
	 * "symbols" and "symbols.ttf" find the same file. If the file is not found, an
	 * IllegalStateException is thrown before any field changes; a name equal to the current one
	 * does nothing.
	 */
	public void setPointFontName(MetaDatabaseHelper dbHelper, String fontName) {
		String currentFontName = getPointFontName();
		boolean fontNamesChanged = !StringUtils.equals(currentFontName, fontName);
		if (fontNamesChanged) {
			File resourceFile = StyleResourcesReader.getFontFile(dbHelper, fontName.endsWith(TTF_EXTENSION)? fontName : fontName + TTF_EXTENSION);
			if (resourceFile == null || !resourceFile.exists()) {
				throw new IllegalStateException("Font files doesn't exist: " + (resourceFile == null? "" : resourceFile.getPath()));
			}
			// Dropping the cached typeface makes getSignTypeface load the new file next time.
			signTypeface = null;
			pointFontName = fontName;
			pointFontFilePath = resourceFile.getPath();
			resetFontPaint();
		}
	}

	/**
	 * Unlike the lookup variant, this stores the given path without checking that the file exists,
	 * and it resets even when the name is unchanged.
	 */
	public void setPointFontName(String fontName, String fontFilePath) {
		signTypeface = null;
		pointFontName = fontName;
		pointFontFilePath = fontFilePath;
		resetFontPaint();
	}

	public void clearFontProperties() {
		pointFontName = null;
		pointFontFilePath = null;
		signTypeface = null;
	}

	/**
	 * Loads the typeface from pointFontFilePath once and reuses it until a font setter clears it;
	 * a failure here is caught and logged by createFontPaint.
	 */
	private Typeface getSignTypeface() {
		if (signTypeface == null) {
			signTypeface = Typeface.createFromFile(pointFontFilePath);
		}
		return signTypeface;
	}

	public int getPointFontNumber() {
		return pointFontNumber;
	}

	/**
	 * The glyph number is only stored and parcelled; no paint built here depends on it.
	 */
	public void setPointFontNumber(int pointFontNumber) {
		if (this.pointFontNumber != pointFontNumber) {
			this.pointFontNumber = pointFontNumber;
		}
	}

	public void setPointColor(String pointColor) {
		// A null or empty string restores opaque black; otherwise Color.parseColor reads forms
		// such as "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on text it cannot
		// parse.
		int pointColorInt = StringUtils.isNullOrEmpty(pointColor)? defaultPointColor : Color.parseColor(pointColor);

		if (this.pointColor != pointColorInt) {
			this.pointColor = pointColorInt;
			resetPointPaint();
			resetFontPaint();
		}
	}

	public void setPointColor(int pointColor) {
			this.pointColor = pointColor;
			resetPointPaint();
	}

	public float getPointSize() {
		return pointSize;
	}

	
	public Paint getPointPaint() {
		if (pointPaint != null) {
			return pointPaint;
		} else {
			pointPaint = createPointPaint();
			return pointPaint;
		}
	}

	public Paint getPointStrokePaint() {
		if (pointStrokePaint != null) {
			return pointStrokePaint;
		} else {
			pointStrokePaint = createPointStrokePaint();
			return pointStrokePaint;
		}
	}

	private Paint createPointPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(pointColor);
		// Opacity is applied after the color, so it replaces the color's own alpha: color
		// 0x80FF0000 with opacity 255 draws fully opaque red.
		paint.setAlpha(pointOpacity);
		paint.setTextSize(pointSize);
		// Marks without fill are drawn as outlines using the border width; filled marks ignore it.
		if (!pointStyle.hasFill) {
			paint.setStrokeWidth(marksBorderWidth);
			paint.setStyle(Paint.Style.STROKE);
		} else {
			paint.setStyle(Paint.Style.FILL);
		}

		return paint;
	}

	private Paint createPointStrokePaint() {

		// Returns null when there is no stroke or it has no color, so callers must check for null
		// before drawing an outline.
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

	/**
	 * Clears the font paint too, because it also takes its color and opacity from the point
	 * settings.
	 */
	private void resetPointPaint() {
		pointPaint = null;
		fontPaint = null;
	}

	public Paint getFontPaint() {
		if (fontPaint != null) {
			return fontPaint;
		} else {
			fontPaint = createFontPaint();
			return fontPaint;
		}
	}

	private Paint createFontPaint() {
		// Returns null without a positive size or a font name. If the typeface cannot be loaded,
		// the paint is still returned with the default typeface and the error is logged.
		if (pointSize <= 0 || pointFontName == null) return null;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		try {
			paint.setTypeface(getSignTypeface());
		} catch (Exception ex) {
			Log.e(TAG, String.format("Problem with typeface [%s]: %s", pointFontName, ex.getMessage()));
		}
		paint.setColor(pointColor);
		paint.setAlpha(pointOpacity);
		// Glyphs are drawn at twice the point size, e.g. point size 12 gives text size 24.
		paint.setTextSize(pointSize * 2f);
		return paint;
	}

	private void resetFontPaint() {
		fontPaint = null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly; a new field has to be added
		// at the same position on both sides.
		super.writeToParcel(dest, flags);
		
		// A null style is written as a null string, which the read side restores as null.
		dest.writeString(pointStyle == null? null : pointStyle.toString());
		dest.writeFloat(marksBorderWidth);
		dest.writeFloat(pointSize);
		dest.writeString(pointFontName);
		dest.writeString(pointFontFilePath);
		dest.writeInt(pointFontNumber);
		dest.writeInt(pointOpacity);
		dest.writeString(pointGraphicsFilePath);
		dest.writeInt(pointColor);
		dest.writeString(tipRotationAngle);
		dest.writeString(tipMarkLocation);
		dest.writeParcelable(stroke, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	

}
