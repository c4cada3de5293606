/*
 * Base for print targets: it stores the printable size and the margins that subclasses add around
 * it.
 */
package pl.com.jaldetra.pdfprint.drawingcontainers;

public abstract class BasicDrawingContainer implements DrawingContainer {
    /**
     * Package-private, so subclasses in this package read them directly when sizing their output.
     */
    int printWidth, printHeight;
    int horizontalMargin, verticalMargin;

    public BasicDrawingContainer(int printWidth, int printHeight, int horizontalMargin, int verticalMargin) {
        this.printWidth = printWidth;
        this.printHeight = printHeight;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
    }
}
