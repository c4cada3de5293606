/*
 * Contract for a print target: a canvas to draw the print on and a way to save the result to a
 * file.
 */
package pl.com.jaldetra.pdfprint.drawingcontainers;

import android.graphics.Canvas;

import java.io.File;
import java.io.IOException;

public interface DrawingContainer {
    void saveToFile(File outputFile) throws IOException;

    Canvas getCanvas();
}
