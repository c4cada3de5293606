/*
 * Draws a fixed sample label string from resources in a 512 by 256 view, styled by a
 * TextSymbolizer, with a halo behind it when the symbolizer has a halo paint. setLabelSymbolizer
 * stores the symbolizer and requests a redraw. setLabelTextVisable hides or shows the label from
 * the next draw on.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.TextSymbolizer;

public class StyleLabelPreview extends View {

    TextSymbolizer textSymbolizer;
    boolean textVisibility = true;

    public StyleLabelPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setLabelSymbolizer(TextSymbolizer textSymbolizer) {
        this.textSymbolizer = textSymbolizer;
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(512, 256);
    }

    public void setLabelTextVisable(boolean textVisable) {
        this.textVisibility = textVisable;
    }

    @Override
    protected void onDraw(Canvas canvas) {        
        // Nothing is drawn until a symbolizer is set, or while the label is hidden.
        if (textSymbolizer == null || !this.textVisibility) return;
        String text = getResources().getString(R.string.layer_label_preview);
        Rect bounds = new Rect();
        // Text bounds are measured with the label paint after its reset, the same paint used for
        // the final drawText.
        textSymbolizer.resetLabelPaint();
        textSymbolizer.getLabelPaint().getTextBounds(text,0,text.length(),bounds);

        // Shifts left of centre by half the text width plus a further quarter: a 512 wide canvas
        // and 100 px text give 256 - (50 + 25) = 181.
        int x = canvas.getWidth()/2 - ((bounds.width()/2) + (bounds.width()/4));
        // y is the baseline, pushed down by half the text height to centre it vertically: height
        // 256 and text 20 px give (256 + 20) / 2 = 138.
        int y = (canvas.getHeight() + bounds.height()) /2;

        // The halo is four copies of the text shifted by the halo radius right, left, up and down,
        // drawn before the main text so it sits underneath.
        if (textSymbolizer.getLabelHaloPaint() != null) {
            textSymbolizer.resetLabelHaloPaint();
            float r = textSymbolizer.getLabelHaloRadius();
            canvas.drawText(text,x + r,y,textSymbolizer.getLabelHaloPaint());
            canvas.drawText(text,x - r,y,textSymbolizer.getLabelHaloPaint());
            canvas.drawText(text,x,y - r,textSymbolizer.getLabelHaloPaint());
            canvas.drawText(text,x,y + r,textSymbolizer.getLabelHaloPaint());
        }

        canvas.drawText(text,x,y,textSymbolizer.getLabelPaint());

        super.onDraw(canvas);
    }
}
