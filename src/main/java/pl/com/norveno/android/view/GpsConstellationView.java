/*
 * Custom view that plots satellites on a square sky chart: a polar grid with north at the top, and
 * each satellite drawn as a flag at a position taken from its azimuth and elevation, labelled with
 * its PRN. prepare builds the paints and pre-scaled flags once, setSattelites swaps in a new list
 * and requests a redraw, and draw renders the grid through drawBackground before mapping each
 * satellite through PositionToCanvas. The grid and the positions use the same padding and radius
 * formula, so the rings line up with the elevation scale.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class GpsConstellationView extends View {

	/**
	 * Fraction of the width left empty around the outer ring, shared by drawBackground and
	 * PositionToCanvas.
	 */
	private static final float PADDING = 0.05f;
	private static final float SATELLITE_TEXT_PADDING = 6;
	private static final String NORTH_SYMBOL = "N";

	private List<Satellite> satellites;

	private int fixedSatelliteTextColor;
	private int satelliteCircleSize;

	private Paint backgroundPaint;
	private Paint textPaint;
	private Paint bigTextPaint;
	private Paint defaultPaint;

	private Bitmap usFlag;
	private Bitmap ruFlag;
	private Bitmap cnFlag;
	private Bitmap euFlag;

	public GpsConstellationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepare();
	}

	public GpsConstellationView(Context context) {
		super(context);
		prepare();
	}

	/**
	 * Set satellites that should be drawn. SEE: {@link Satellite} -
	 * additional description
	 * 
	 * @param satellites
	 */
	public void setSattelites(List<Satellite> satellites) {
		// A null list is ignored and the previous satellites stay; postInvalidate lets this be
		// called off the UI thread.
		if (satellites != null) {
			this.satellites = satellites;
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// width spec used for both dimensions to keep the view square
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	public void draw(Canvas canvas) {

		if (getWidth() == 0 || getHeight() == 0) {
			// Cannot draw on zero canvas
			return;
		}

		drawBackground(canvas);

		// FOR EACH SATELLITE DRAW ON CANVAS
		Rect satelliteTextBounds = new Rect();
		// Satellites without a prn are skipped; for the rest, azimuth and elevation must be
		// non-null because they are unboxed here.
		for (Satellite satellite : satellites) {
			if (satellite.prn != null) {
				Coordinate satelliteCanvasPositoin = PositionToCanvas(
						satellite.azimuth.floatValue(),
						satellite.elevation.floatValue(),
						canvas.getWidth(), canvas.getHeight());
				String satelliteText = String.valueOf(satellite.prn);
				textPaint.getTextBounds(satelliteText, 0,
						satelliteText.length(), satelliteTextBounds);
				// textPaint is shared, so its colour is reset for every satellite: the resource
				// colour when in fix, red otherwise.
				if (satellite.inFix) {
					textPaint.setColor(fixedSatelliteTextColor);
				} else {
					textPaint.setColor(Color.RED);
				}
				// Any constellation other than GLONASS, BeiDou or Galileo, including null, gets
				// the US flag.
				Bitmap flag = usFlag;
				if (Satellite.Constellation.GLONASS
						.equals(satellite.constellation)) {
					flag = ruFlag;
				} else if (Satellite.Constellation.BEIDOU
						.equals(satellite.constellation)) {
					flag = cnFlag;
				} else if (Satellite.Constellation.GALILEO
						.equals(satellite.constellation)) {
					flag = euFlag;
				}

				canvas.drawBitmap(flag, (float) (satelliteCanvasPositoin.x
						- satelliteCircleSize / 2),
						(float) (satelliteCanvasPositoin.y - satelliteCircleSize / 2),
						defaultPaint);

				// If a label placed right of the flag would run past the canvas width, it is drawn
				// left of the flag instead, with the same padding; either way its baseline is
				// moved down by half the text height so it sits about level with the flag centre.
				if ((satelliteCanvasPositoin.x + satelliteCircleSize + satelliteTextBounds
						.width()) > canvas.getWidth()) {
					canvas.drawText(satelliteText, (float) (satelliteCanvasPositoin.x
							- satelliteCircleSize / 2
							- satelliteTextBounds.width() - SATELLITE_TEXT_PADDING),
							(float) satelliteCanvasPositoin.y
									+ satelliteTextBounds.height()
									/ 2, textPaint);
				} else {
					canvas.drawText(satelliteText, (float) satelliteCanvasPositoin.x
							+ satelliteCircleSize / 2 + SATELLITE_TEXT_PADDING,
							(float) satelliteCanvasPositoin.y
									+ satelliteTextBounds.height()
									/ 2, textPaint);
				}
			}
		}
	}

	private void prepare() {

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Style.STROKE);
		backgroundPaint.setColor(Color.DKGRAY);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.STROKE);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(getResources().getDimension(
				R.dimen.satellite_text_size));

		bigTextPaint = new Paint();
		bigTextPaint.setAntiAlias(true);
		bigTextPaint.setStyle(Style.FILL);
		bigTextPaint.setColor(Color.GRAY);
		bigTextPaint.setTextSize(getResources().getDimensionPixelOffset(
				R.dimen.big_text_size));

		defaultPaint = new Paint();

		fixedSatelliteTextColor = getResources().getColor(
				R.color.fix_satellite_color);

		// Flag bitmaps are scaled to this size once here, so draw never rescales them.
		satelliteCircleSize = getResources()
				.getDimensionPixelOffset(R.dimen.satellite_circle_size);
		satellites = new ArrayList<Satellite>();

		usFlag = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.flag_us);
		usFlag = Bitmap.createScaledBitmap(usFlag, satelliteCircleSize,
				satelliteCircleSize, true);

		ruFlag = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.flag_ru);
		ruFlag = Bitmap.createScaledBitmap(ruFlag, satelliteCircleSize,
				satelliteCircleSize, true);

		cnFlag = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.flag_cn);
		cnFlag = Bitmap.createScaledBitmap(cnFlag, satelliteCircleSize,
				satelliteCircleSize, true);

		euFlag = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.flag_eu);
		euFlag = Bitmap.createScaledBitmap(euFlag, satelliteCircleSize,
				satelliteCircleSize, true);
	}

	private void drawBackground(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// For width 400: padding 20 and radius 180, giving rings at 180, 135, 90 and 45, which
		// match elevations 0, 22.5, 45 and 67.5 under PositionToCanvas.
		int padding = (int) (canvas.getWidth() * PADDING);
		int radius = (canvas.getWidth() / 2) - padding;
		canvas.drawCircle(width / 2, height / 2, radius, backgroundPaint);
		canvas.drawCircle(width / 2, height / 2, radius * 3 / 4, backgroundPaint);
		canvas.drawCircle(width / 2, height / 2, radius / 2, backgroundPaint);
		canvas.drawCircle(width / 2, height / 2, radius / 4, backgroundPaint);

		canvas.drawLine(padding, height / 2, width - padding, height / 2,
				backgroundPaint);
		canvas.drawLine(width / 2, padding, width / 2, height - padding,
				backgroundPaint);

		// draw N
		Rect bounds = new Rect();
		bigTextPaint.getTextBounds(NORTH_SYMBOL, 0, 1, bounds);
		// The N baseline sits at least one text height down, so the letter is not clipped at the
		// top edge.
		int ytext = Math.max(bounds.height(), padding + bounds.height() / 2);
		canvas.drawText(NORTH_SYMBOL, width / 2 - bounds.width() / 2, ytext,
				bigTextPaint);
	}

	/**
	 * Elevation 90 maps to the centre and 0 to the top of the outer ring; the point is then
	 * rotated about the centre by the azimuth, which on the y-down canvas turns clockwise from
	 * north. For width 400, elevation 45 gives (200, 110), and azimuth 90 moves it to (290, 200),
	 * east of centre.
	 */
	private Coordinate PositionToCanvas(double azimuth, double elevation,
			int width, int height) {
		Coordinate result = new Coordinate();

		double padding = width * PADDING;
		double RADIUS = (width / 2) - padding;

		Coordinate point = new Coordinate(width / 2, padding
				+ RADIUS * (elevation / 90));
		AffineTransformation t = AffineTransformation
				.rotationInstance(Math.toRadians(azimuth), width / 2, height / 2);
		t.transform(point, result);
		return result;
	}
}
