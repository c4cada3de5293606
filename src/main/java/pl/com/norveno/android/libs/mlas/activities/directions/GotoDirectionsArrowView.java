/*
 * Custom view that draws a compass rose turned against the device heading. On top of it, it draws
 * either an arrow toward the target, an arrival message or a waiting-for-GPS message. State comes
 * in through two setters: updateAzimuthAndDistance on each GPS fix and updateOrientation on each
 * sensor reading. Both setters store values and call invalidate, and onDraw reads them on the next
 * frame. Arrow and compass are pre-rendered bitmaps, so each frame only rotates and centres them
 * with a Matrix.
 */
package pl.com.norveno.android.libs.mlas.activities.directions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.libs.mlas.R;

public class GotoDirectionsArrowView extends View {

    /**
     * Rasterized once from the vector drawable at its intrinsic size.
     */
    private Bitmap arrowBmp;
    /**
     * Built lazily on the first draw at that canvas's size and reused for every later frame.
     */
    private Bitmap compassBmp;
    private Paint bmpPaint;
    private Paint northCirclePaint;
    private Paint northTextPaint;
    private Paint msgTextPaint;
    /**
     * Stroke width in pixels for a 2 dp line; it is also used to pull the circle inside the bitmap
     * edges.
     */
    private float compassCircleWidth;
    private DistanceBearing lastDistanceBearing;
    /**
     * True when the last distance was 10 or less.
     */
    private boolean atDestination;
    /**
     * Null means no usable fix, and onDraw then shows the waiting message.
     */
    private MLasGotoObject gotoObject;

    private double lastAzimuth = -1000;

    public GotoDirectionsArrowView(Context context) {
        super(context);
        createPaints();
    }

    public GotoDirectionsArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastDistanceBearing = new DistanceBearing(0, 0);
        createPaints();
    }

    public GotoDirectionsArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lastDistanceBearing = new DistanceBearing(0, 0);
        createPaints();
    }

    /**
     * Prepares the arrow bitmap and all paints once, so onDraw allocates only matrices and rects.
     * Sizes go through applyDimension so they scale with screen density; at density 2.0, for
     * example, 25 dp text becomes 50 px.
     */
    private void createPaints() {
        VectorDrawableCompat directionsArrow = VectorDrawableCompat.create(getResources(), R.drawable.ic_goto_directions, null);
        // The bitmap matches the drawable's intrinsic size, and setBounds makes the drawable fill
        // it exactly.
        arrowBmp = Bitmap.createBitmap(directionsArrow.getIntrinsicWidth(), directionsArrow.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas bmpCanvas = new Canvas(arrowBmp);
        directionsArrow.setBounds(0, 0, bmpCanvas.getWidth(), bmpCanvas.getHeight());
        directionsArrow.draw(bmpCanvas);

        this.bmpPaint = new Paint();
        bmpPaint.setAntiAlias(true);

        compassCircleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        northCirclePaint = new Paint();
        northCirclePaint.setColor(Color.RED);
        northCirclePaint.setAntiAlias(true);
        northCirclePaint.setStrokeWidth(compassCircleWidth);
        northCirclePaint.setStyle(Paint.Style.STROKE);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        northTextPaint = new Paint();
        northTextPaint.setTextSize(textSize);
        northTextPaint.setColor(Color.BLACK);
        northTextPaint.setAntiAlias(true);

        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        msgTextPaint = new Paint();
        msgTextPaint.setTextSize(textSize);
        msgTextPaint.setColor(getResources().getColor(R.color.accentColor));
        msgTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        msgTextPaint.setAntiAlias(true);
    }

    /**
     * The compass is painted first so the arrow or message lies over it.
     */
    @Override protected void onDraw(Canvas canvas) {
        // Always draw so we always show at least the compass circle
        drawNorthCircle(canvas);

        // Test if we have valid goto object, if not, wait for the GPS
        if (gotoObject == null)
            drawNoGps(canvas);
        // At destination
        else if (atDestination)
            drawAtDestination(canvas);
            // Draw actual arrow
        else
            drawArrow(canvas);
    }

    /**
     * Centres the text: x is shifted left by half the text width, and the baseline sits half the
     * text height below the centre. For a 400×400 canvas and 120×20 text bounds, the text starts
     * at (140, 210).
     */
    private void drawAtDestination(Canvas canvas) {
        String msg = getContext().getString(R.string.goto_point_list_item_directions_at_destination);
        Rect rect = new Rect();
        msgTextPaint.getTextBounds(msg, 0, msg.length(), rect);

        canvas.drawText(
                msg,
                canvas.getWidth() / 2f - rect.width() / 2f,
                canvas.getHeight() / 2f + (rect.height()) / 2f,
                msgTextPaint
        );
    }

    /**
     * Uses the same centring as drawAtDestination, with the waiting-for-GPS message.
     */
    private void drawNoGps(Canvas canvas) {
        String msg = getContext().getString(R.string.goto_point_list_item_directions_wating_for_gps);
        Rect rect = new Rect();
        msgTextPaint.getTextBounds(msg, 0, msg.length(), rect);

        canvas.drawText(
                msg,
                canvas.getWidth() / 2f - rect.width() / 2f,
                canvas.getHeight() / 2f + (rect.height()) / 2f,
                msgTextPaint
        );
    }

    private void drawArrow(Canvas canvas) {
        Matrix matrix = new Matrix();
        // Rotates by target bearing minus device heading about the bitmap centre, then moves it to
        // the canvas centre. With bearing 90° and the device facing 30°, the arrow turns 60°
        // clockwise and so points east relative to the user.
        matrix.postRotate((float) (Math.toDegrees(lastDistanceBearing.bearing) - lastAzimuth), arrowBmp.getWidth() / 2f, arrowBmp.getHeight() / 2f);
        matrix.postTranslate(canvas.getWidth() / 2f - arrowBmp.getWidth() / 2f, canvas.getHeight() / 2f - arrowBmp.getHeight() / 2f);
        canvas.drawBitmap(arrowBmp, matrix, bmpPaint);
    }

    private void drawNorthCircle(Canvas canvas) {
        if (compassBmp == null)
            createCompassBitmap(canvas);

        Matrix matrix = new Matrix();
        // The negative heading keeps the rose's N toward north; with the device facing 30°, the
        // rose turns 30° counter-clockwise.
        matrix.postRotate((float) lastAzimuth * -1f, compassBmp.getWidth() / 2f, compassBmp.getHeight() / 2f);
        matrix.postTranslate(canvas.getWidth() / 2f - compassBmp.getWidth() / 2f, canvas.getHeight() / 2f - compassBmp.getHeight() / 2f);
        canvas.drawBitmap(compassBmp, matrix, bmpPaint);
    }

    /**
     * Draws the circle and the four letters into an offscreen bitmap the size of the canvas.
     */
    private void createCompassBitmap(Canvas canvas) {
        compassBmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas compassCanvas = new Canvas(compassBmp);

        // Circle
        float radius = compassCanvas.getWidth() > compassCanvas.getHeight() ? compassCanvas.getHeight() / 2f : compassCanvas.getWidth() / 2f;
        // The radius is half the shorter side minus two stroke widths, so the stroke stays inside
        // the bitmap. For 400×300 px with a 4 px stroke, the radius is 150 − 8 = 142.
        radius -= compassCircleWidth * 2;
        compassCanvas.drawCircle(compassCanvas.getWidth() / 2f, compassCanvas.getHeight() / 2f, radius, northCirclePaint);

        // N
        Rect rect = new Rect();
        String n = "N";
        northTextPaint.getTextBounds(n, 0, 1, rect);
        float x = compassCanvas.getWidth() / 2f - rect.width() / 2f;
        // A baseline 1.2 letter heights below the top of the circle keeps N just inside the ring.
        float y = compassCanvas.getHeight() / 2f - radius + rect.height() * 1.2f;

        // S
        rect = new Rect();
        String s = "S";
        northTextPaint.getTextBounds(s, 0, 1, rect);
        float x1 = compassCanvas.getWidth() / 2f - rect.width() / 2f;
        // The baseline sits 0.2 letter heights above the bottom of the circle.
        float y1 = compassCanvas.getHeight() / 2f + radius - rect.height() * 0.2f;

        // E
        rect = new Rect();
        String e = "E";
        northTextPaint.getTextBounds(e, 0, 1, rect);
        // E starts two letter widths inside the right edge, and its baseline is half a letter
        // height below centre so the letter is vertically centred.
        float x2 = compassCanvas.getWidth() / 2f + radius - rect.width() * 2f;
        float y2 = compassCanvas.getHeight() / 2f + rect.height() / 2f;

        // W
        rect = new Rect();
        String w = "W";
        northTextPaint.getTextBounds(w, 0, 1, rect);
        // W starts 0.2 letter widths inside the left edge.
        float x3 = compassCanvas.getWidth() / 2f - radius + rect.width() * 0.2f;
        float y3 = compassCanvas.getHeight() / 2f + rect.height() / 2f;

        compassCanvas.drawText(n, x, y, northTextPaint);
        compassCanvas.drawText(s, x1, y1, northTextPaint);
        compassCanvas.drawText(e, x2, y2, northTextPaint);
        compassCanvas.drawText(w, x3, y3, northTextPaint);
    }

    /**
     * Called on each GPS fix; a null gotoObject switches onDraw to the waiting message. With
     * distances in meters as the activity formats them, 9.5 sets atDestination and 10.1 clears it
     * so the arrow is drawn.
     */
    public void updateAzimuthAndDistance(MLasGotoObject gotoObject, pl.com.norveno.android.geo.DistanceBearing distanceBearing) {
        this.gotoObject = gotoObject;
        this.lastDistanceBearing = distanceBearing;
        this.atDestination = distanceBearing.distance <= 10;
        invalidate();
    }

    public void updateOrientation(double azimuth) {
        // Stores the heading in degrees; both the arrow and the rose read it on the next draw.
        this.lastAzimuth = azimuth;
        invalidate();
    }
}
