/*
 * Draws one row of font glyphs and reports taps on them. A single hidden TextView is sized to one
 * slot, the canvas width divided by SymbolPickerActivity.getSymbolsPerRow, and stamped once per
 * glyph at successive x offsets in onDraw. A gesture detector maps a tap's x back to a slot and
 * posts a SymbolSelectedEvent with the font name and glyph code on the default EventBus.
 */
package pl.com.norveno.android.libs.mlasextension.fontpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;

public class FontPickerRowView extends FrameLayout {
    private static final int TEXT_HEIGHT = 46;
    private static final int TEXT_PADDING = 10;

    private TextView textView;
    private GestureDetectorCompat gestureDetectorCompat;
    /**
     * Glyph codes for this row; while null, onDraw paints nothing and taps are not consumed.
     */
    private int[] glyphs;
    private String font;
    private int transparentColor;

    public FontPickerRowView(Context context) {
        super(context);
        init(context);
    }

    public FontPickerRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setGlphs(int[] glyphs, String font) {
        this.glyphs = glyphs;
        this.font = font;
    }

    public void setTypeface(Typeface font) {
        textView.setTypeface(font);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams layout = getLayoutParams();
        layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void init(Context context) {

        textView = new TextView(context);
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_HEIGHT, getResources().getDisplayMetrics());
        int textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_PADDING, getResources().getDisplayMetrics());
        transparentColor = getResources().getColor(android.R.color.transparent);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(getResources().getColor(android.R.color.black));
        textView.setGravity(Gravity.CENTER);
        // Hidden so the frame does not paint it as a normal child; it still takes part in layout
        // and is drawn by hand in onDraw.
        textView.setVisibility(INVISIBLE);
        textView.setPadding(textPadding, textPadding, textPadding, textPadding);

        LayoutParams textViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(textView, textViewLp);

        // ViewGroups skip onDraw by default; without this call the glyphs would never be painted.
        setWillNotDraw(false);

        gestureDetectorCompat = new GestureDetectorCompat(getContext(), new FontGestureDetector());
    }

    private class FontGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (glyphs != null) {
                // Slot index = floor(x * symbolsPerRow) / width with integer division; e.g. x =
                // 250, 4 per row, width 800 gives 1000 / 800 = 1, the second glyph. Taps past the
                // last glyph in a short row are consumed but post nothing.
                int glyphIndex = (int) Math.floor(e.getX() * SymbolPickerActivity.getSymbolsPerRow(getContext()));
                glyphIndex /= getWidth();
                if (glyphIndex < glyphs.length) {
                    EventBus.getDefault().post(new SymbolSelectedEvent(font, glyphs[glyphIndex]));
                }
                return true;
            }
            return false;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN keeps the later events of the gesture coming to this view,
        // which the detector needs in order to see the up that completes a single tap.
        return gestureDetectorCompat.onTouchEvent(event) ||
                super.onTouchEvent(event) ||
                event.getAction() == MotionEvent.ACTION_DOWN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (glyphs == null) return;
        canvas.drawColor(transparentColor);

        int symbolsPerRow = SymbolPickerActivity.getSymbolsPerRow(getContext());
        // E.g. an 800 px canvas with 4 symbols per row gives 200 px slots, so glyph 2 is drawn at
        // x = 400.
        int width = canvas.getWidth()/ symbolsPerRow;

        textView.getLayoutParams().width = width;
        // Re-measured to the slot width at its current height and laid out at the origin; glyphs
        // are placed by translating the canvas, not by moving the view.
        textView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((textView.getHeight()), MeasureSpec.EXACTLY
                ));
        textView.layout(0, 0, width, textView.getHeight());

        for (int i = 0; i < glyphs.length; i++) {
            int glyph = glyphs [i];
            textView.setText(Character.toString((char)glyph));
            canvas.save();
            canvas.translate(width * i , 0);
            textView.draw(canvas);
            canvas.restore();
        }
    }
}
