/*
 * Renders the error-tile text onto a bitmap supplied by the caller; the bitmap must be mutable,
 * because a Canvas draws into it.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Draws the error message from R.string.error_tile onto a bitmap as centered text
 * rotated by 45 degrees.
 */
public class ErrorTileGenerator {

    public static void drawErrorTile(Context ctx, Bitmap b) {

        Canvas c = new Canvas(b);
        final String s = ctx.getString(R.string.error_tile);
        TextPaint textPaint = new TextPaint(Color.DKGRAY);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(18);
        // The layout wraps the text to the canvas width and centres each line; the text size of 18
        // is in pixels.
        StaticLayout text = new StaticLayout(s, textPaint, c.getWidth(), Alignment.ALIGN_CENTER, 1.0f, 0, false);


        int textHeight = text.getHeight();

        Matrix matrix = new Matrix();
        // Moves the text block so that its middle sits at the middle of the canvas: for a 256 px
        // canvas and 40 px of text, y = 128 - 20 = 108. The rotation then pivots about the canvas
        // centre.
        matrix.setTranslate(0, c.getHeight() / 2 - textHeight / 2);
        matrix.postRotate(45,c.getWidth()/2,c.getHeight()/2);

        // save and restore stop the matrix from staying on the canvas after the text is drawn.
        c.save();
        c.setMatrix(matrix);
        text.draw(c);
        c.restore();
    }
}
