/*
 * Holds a rounded-rectangle panel with text that may span several lines, and draws it at a given
 * screen position. Changing the text or any width rebuilds the rectangle at the origin and forgets
 * the last position, so the next drawOnScreen moves it to its coordinate. The width is the larger
 * of a minimum width and a panel width, and the height grows with the line count. Panels sort by
 * priority, lowest number first, with those that have no priority last.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import pl.com.norveno.android.libs.commons.graphics.TextOnCanvasHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;

public class OnScreenInfoPanel implements Comparable<OnScreenInfoPanel> {

    private final DisplayMetrics metrics;
    /**
     * Null means no priority; compareTo sorts such panels after all panels that have one.
     */
    private Integer priority = null;
    /**
     * Last position applied to rectToDraw; null makes setPosition move the rectangle on the next
     * draw.
     */
    private MapPoint panelsCoord;
    /**
     * Null until one of the setMinWidth methods runs; getWidth then uses it as a lower bound.
     */
    private Float dipMinWidth;
    private float dipInfoPanelWidth = 0;
    private RectF rectToDraw;
    private String textToDraw;

    private final float dipPanelOvalRadius;
    private final int textSizePix;

    private final int backgroundColor;
    private Paint backgroundPaint;
    private static final float panelOvalRadiusDefault = 4.0f;
    private static final int textColorDefault = Color.BLACK;
    private RectF textRect;
    private Paint textPaint;
    private Integer textColor;


    OnScreenInfoPanel(Context context) {
        metrics = context.getResources().getDisplayMetrics();
        dipPanelOvalRadius = calculateDipValue(panelOvalRadiusDefault);

        Resources res = context.getResources();
        backgroundColor = res.getColor(R.color.info_panels_background_color);
        textSizePix = res.getDimensionPixelSize(R.dimen.info_panels_text_size_default);
    }


    float getBottom() {
        // A panel with no rectangle or with empty text reports 0 instead of a bottom edge.
        if (rectToDraw == null || StringUtils.isNullOrEmpty(textToDraw)) {
            return 0;
        }
        return rectToDraw.bottom;
    }


    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setMinWidth(float minWidth) {
        // Only this setter converts from dp to pixels; setMinWidthIfLarger and setMinWidthInPix
        // store the value as given.
        this.dipMinWidth = calculateDipValue(minWidth);
        recalculateRectSize();
    }

    public void setMinWidthIfLarger(float minWidth) {
        // Keeps the larger of the stored and the new value, so repeated calls can only widen the
        // panel.
        if (dipMinWidth == null || (dipMinWidth < minWidth)) {
            dipMinWidth = minWidth;
        }
        recalculateRectSize();
    }

    public void setMinWidthInPix(float minWidth) {
        this.dipMinWidth = minWidth;
        recalculateRectSize();
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
        clearTextPaint();
    }


    private void setPosition(MapPoint coord) {
        if (rectToDraw == null) {
            return;
        }
        if (!MapPoint.equals(coord, this.panelsCoord)) {
            // offsetTo keeps the size and moves the top-left corner to the coordinate.
            rectToDraw.offsetTo((float) coord.x, (float) coord.y);
            this.panelsCoord = new MapPoint(coord);
        }
    }

    public void setText(String text) {
        textToDraw = text;
        // Null text is stored but leaves the rectangle and text bounds as they were; drawOnScreen
        // then draws nothing.
        if (text == null) {
            return;
        }
        recalculateRectSize();
        // Bounds of the whole label, which drawOnScreen uses to center the text in the rectangle.
        textRect = new RectF(TextOnCanvasHelper.calculateBoundsOfLabel(text, getTextPaint()));
        panelsCoord = null;
    }

    public String getTextToDraw() {
        return textToDraw;
    }

    void setPanelWidth(float panelWidth) {
        if (this.dipInfoPanelWidth != panelWidth) {
            this.dipInfoPanelWidth = panelWidth;
            recalculateRectSize();
        }
    }


    float getWidth() {
        // Larger of the minimum width and the panel width; 80 and 120 give 120.
        return dipMinWidth != null ? (dipMinWidth > dipInfoPanelWidth ? dipMinWidth : dipInfoPanelWidth) : dipInfoPanelWidth;
    }


    private void recalculateRectSize() {
        if (textToDraw != null) {
            // Height is 1.2 times the text size per line, so "a\nb" at 20 px text gives 2 lines
            // and 48. The rectangle starts at (-1, -1), so its real height and width are one pixel
            // more.
            int n = StringUtils.countOccurrences(textToDraw, "\n") + 1;
            rectToDraw = new RectF(-1, -1, getWidth(), n * textSizePix * 1.2f);
            panelsCoord = null;
        }
    }

    /**
     *
     * @param canvas
     * @param coord
     *            screen coordinates calculated from map coordinates(after
     *            canvas translates and scales)
     */
    public void drawOnScreen(Canvas canvas, MapPoint coord) {
        // textRect is set together with the rectangle whenever the text is non-null, so it is
        // always available past this check.
        if (textToDraw == null || rectToDraw == null)
            return;
        setPosition(coord);
        canvas.drawRoundRect(rectToDraw, dipPanelOvalRadius, dipPanelOvalRadius, getBackgroundPaint());
        // Places the text block so that its bounds are centered in the rectangle.
        TextOnCanvasHelper.drawMultilineText(canvas, textToDraw, rectToDraw.centerX() - textRect.width() / 2,
                rectToDraw.centerY() + textRect.height() / 2, true, getTextPaint());
    }


    private Paint getBackgroundPaint() {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(true);
        }
        return backgroundPaint;
    }

    private void clearTextPaint() {
        textPaint = null;
    }


    private Paint getTextPaint() {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setTextSize(textSizePix);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
        }
        // The colour is applied again on every call, so a colour change also takes effect on a
        // cached paint.
        textPaint.setColor(textColor == null ? textColorDefault : textColor);
        return textPaint;
    }

    /**
     * Converts dp to pixels, so the 4 dp corner radius becomes 8 px at density 2.0; with no
     * metrics the value is used unchanged.
     */
    private float calculateDipValue(float dpValue) {
        if(metrics == null){
            return dpValue;
        }
        return TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
    }


    public void resizeToAdapt(String s) {
        setMinWidthIfLarger(measureText(s));
    }

    /**
     * Returns the width of the widest line, so "ab\nabcd" gives the width of "abcd"; split drops
     * trailing empty lines.
     */
    public float measureText(String s) {
        Paint paint = getTextPaint();

        if (s.contains("\n")) {
            float maxWidth = 0;
            String[] splited = s.split("\n");

            for (String splitStr : splited) {
                float stringWidth = paint.measureText(splitStr);

                if (!(maxWidth > stringWidth)) {
                    maxWidth = stringWidth;
                }
            }

            return maxWidth;
        }

        return paint.measureText(s);
    }

    @Override
    public int compareTo(OnScreenInfoPanel another) {
        // Panels with a priority come before those without one, and otherwise lower numbers come
        // first.
        if (this.priority == null && another.priority == null)
            return 0;
        if (this.priority != null && another.priority == null)
            return -1;
        if (this.priority == null && another.priority != null)
            return 1;
        return this.priority - another.priority;
    }


}
