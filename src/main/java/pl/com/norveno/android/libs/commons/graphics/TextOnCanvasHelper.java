package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class TextOnCanvasHelper {
    private static final float EPS = 0.0001f;

    /**
     * Returns a box for text split at newlines, in the Paint's text coordinates: each line after
     * the first raises the top by its height plus a gap, so the box grows upwards from the first
     * line's baseline.
     */
    public static Rect calculateBoundsOfLabel(String text, Paint paint) {
        Rect bounds = new Rect();
        
        String[] lines = text.split("\n");
        float lineGap;

        Rect tmpBounds = new Rect();
        // "lj" spans both the ascender and the descender, so 20% of its height gives a line gap
        // that does not depend on which letters the text holds.
        paint.getTextBounds("lj", 0, 2, tmpBounds);
        lineGap = tmpBounds.height() * 0.2f;

        tmpBounds = new Rect(); 
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            paint.getTextBounds(line, 0, line.length(), tmpBounds);
            bounds.union(tmpBounds);

            if (i != 0) {
                int add = (int) (tmpBounds.height() + lineGap);
                bounds = new Rect(bounds.left, bounds.top - add, bounds.right, bounds.bottom);
            }
        }
        
        return bounds;
    }

    /**
     * Inserts newlines until every line is at most dimensionLength pixels wide, scanning the whole
     * text again after each pass because earlier inserts shift the later offsets.
     */
    public static String wrapTextIfNecessary(String text, Paint paint, int dimensionLength) throws TextWillNeverFitException {
        // If "text" in some point is too long to fit inside of the screen
        //      then divide text on that point
        //      new lines shall keep their original ordering
        //      each line (after first) shall start just below previous one

        boolean done = true;
        Rect bounds = new Rect();

        do {
            String[] lines = text.split("\n");
            done = true;
            int shouldBeAdded = 0;

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                paint.getTextBounds(line, 0, line.length(), bounds);

                if (bounds.width() > dimensionLength) {
                    // When it does not fit on screen
                    done = false;

                    // shorten the line until it fits; if it cannot be shortened
                    // any further the text will never fit
                    int k = lines[i].length();
                    // The 8 pixel margin keeps a wrapped piece a little narrower than the limit,
                    // so it is not wrapped again on the next pass.
                    while ((bounds.width() + 8) > dimensionLength && (k > 1)) {
                        k--;
                        paint.getTextBounds(lines[i], 0, k, bounds);
                    }

                    // A line that cannot fit even at one character throws instead of looping
                    // forever.
                    if (k > 1) {
                        // shouldBeAdded is the start of this line within the text, counting the
                        // newline characters before it.
                        text = text.substring(0, k + shouldBeAdded) + "\n" + text.substring(k + shouldBeAdded);
                        // Later offsets have shifted, so rescan the text from the start.
                        break;
                    } else {
                        throw new TextWillNeverFitException();
                    }
                }

                // Counts the characters of each line and the newline that separated it.
                shouldBeAdded = shouldBeAdded + lines[i].length() + 1;
            }

        } while (!done);
        
        return text;
    }
    
    /**
     * textY is the baseline of the last line; earlier lines are placed above it. When draw is
     * false, lines are left-aligned at textX instead of being centred.
     */
    public static void drawMultilineText(Canvas canvas, String text, float textX, float textY, boolean draw, Paint paint) {
        // Lines are drawn upwards from textY, so reverse them to keep
        // their original order on the canvas.
        
        String[] lines = text.split("\n");
        
        if (lines.length != 1) {
            List<String> tmp = Arrays.asList(lines);
            // Arrays.asList is a view of the array, so reversing it also reorders lines.
            Collections.reverse(tmp);
            
            lines = tmp.toArray(new String[tmp.size()]);
        }
        
        float lineGap;
        Rect bounds = new Rect();

        paint.getTextBounds("lj", 0, 2, bounds);
        lineGap = bounds.height() * 0.2f;
        
        float[] lineY = new float[lines.length];
        
        int maxLineLen = 0;
        for(int i = 0; i < lines.length; i++) {
    
            // Count maximum line length in pixels
            int lineLen = (int) paint.measureText(lines[i]);
            if(lineLen > maxLineLen) {
                maxLineLen = lineLen;
            }

            // Estimate and set vertical position of line on label
            lineY[i] = textY - ((float) bounds.height() * (float) i);
            if(lines.length > 1) {
                if(i > 0) {
                    lineY[i] -= lineGap;
                }
            }
        }

        if(lines.length == 1) {
            lineY[0] = textY;
        }

        // Draw all lines of text
        float absoluteTextX = 0.0f;
        float lineOffsetX = 0.0f;
        for (int i = 0; i < lines.length; i++) {

            if(draw) {
                // center each line relative to the longest one
                lineOffsetX = ((float) maxLineLen / 2.0f) - (paint.measureText(lines[i]) / 2.0f);
            }

            absoluteTextX = textX + lineOffsetX;

            canvas.drawText(lines[i], absoluteTextX, lineY[i], paint);

            if (i > 0) {
                // Draws a separator line under each line except the bottom one, spanning the width
                // of the longest line.
                canvas.drawLine(textX, lineY[i] + lineGap, 
                        textX + maxLineLen, lineY[i] + lineGap, paint);                
            }
        }            
    }

    public static boolean sizeFitsOnScreen(Rect labelRect, int width, int height) {
        // Strict comparison: a label exactly as wide or as tall as the screen does not fit.
        if ((labelRect.width() < width) && (labelRect.height() < height)) {
            return true;
        } 
            
        return false;
    }
    
    public static boolean positionFitsOnScreen(RectF rect, int width, int height) {
        if ((rect.left >= 0) && (rect.right < width) && (rect.top >= 0) && (rect.bottom < height)) {
            return true;
        }
        
        return false;
    }

    /**
     * Euclidean length of the smallest shift that would bring rect inside the screen; 0 when it is
     * already inside. A rect larger than the screen is measured on the left or top side only.
     */
    public static float shortestDistanceToContain(RectF rect, int width, int height) {
        float xDist = 0.0f;
        
        if (rect.left < 0) {
            xDist = -rect.left;
        } else if (rect.right > width) {
            xDist = rect.right - width;
        }
        
        float yDist = 0.0f;
        
        if (rect.top < 0) {
            yDist = -rect.top;
        } else if (rect.bottom > height) {
            yDist = rect.bottom - height;
        }

        return (float) Math.sqrt(xDist * xDist + yDist * yDist);
    }
    
    /**
     * Moves labelRect so that rect, its screen-space box, comes inside the screen. The shift is
     * converted into the label's rotated frame; at right angles the axes are used directly.
     */
    public static void fitLabelOnCanvas(RectF rect, RectF labelRect, float rotation, int width, int height) {
        float xDist = 0.0f;
        
        if (rect.left < 0) {
            xDist = -rect.left;
        } else if (rect.right > width) {
            xDist = width - rect.right;
        }
        
        float yDist = 0.0f;
        
        if (rect.top < 0) {
            yDist = -rect.top;
        } else if (rect.bottom > height) {
            yDist = height - rect.bottom;
        }
        
        if (rotationIsProblematic(rotation)) {
            if (rotationIsVertical(rotation)) {
                // Axes are swapped; at 90 degrees the shift is (y, -x), at 270 degrees (-y, x).
                float sign = rotation < 180 ? 1.0f : -1.0f;
                labelRect.offset(sign * yDist, -sign * xDist);
            } else {
                float sign = Math.abs(rotation - 180) < EPS ? -1.0f : 1.0f;
                labelRect.offset(sign * xDist, sign * yDist);
            }
        } else {
            double rotationRad = (float) Math.toRadians(rotation);
            labelRect.offset(xDist * (float) Math.cos(rotationRad) + yDist * (float) Math.sin(rotationRad), 
                    yDist * (float) Math.cos(rotationRad) - xDist * (float) Math.sin(rotationRad));
        }
    }
    
    private static boolean rotationIsProblematic(float rotation) {
        // Exact multiples of 90 within EPS; other angles, including negative ones, take the
        // trigonometric path.
        return (Math.abs(rotation - 0) < EPS)
                || (Math.abs(rotation - 90) < EPS)
                || (Math.abs(rotation - 180) < EPS)
                || (Math.abs(rotation - 270) < EPS)
                || (Math.abs(rotation - 360) < EPS);
    }
    
    private static boolean rotationIsVertical(float rotation) {
        return (Math.abs(rotation - 90) < EPS) || (Math.abs(rotation - 270) < EPS);
    }

    public static class TextWillNeverFitException extends Exception {
        private static final long serialVersionUID = 644137326505320419L;
    }

}
