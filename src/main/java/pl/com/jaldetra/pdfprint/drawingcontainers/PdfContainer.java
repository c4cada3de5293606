/*
 * Draws the print on a single page of an Android PdfDocument and writes it out as a PDF file.
 */
package pl.com.jaldetra.pdfprint.drawingcontainers;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfContainer extends BasicDrawingContainer {
    private PdfDocument document;
    private PdfDocument.Page page;

    /**
     * The page is started at construction, so getCanvas works at once; drawing must finish before
     * saveToFile is called.
     */
    public PdfContainer(int printWidth, int printHeight, int horizontalMargin, int verticalMargin) {
        super(printWidth, printHeight, horizontalMargin, verticalMargin);

        document = new PdfDocument();
        page = preparePdfPage(document);
    }

    @Override
    public Canvas getCanvas() {
        return page.getCanvas();
    }

    /**
     * The page is the printable area plus a margin on each side, for example a width of 500 with a
     * horizontal margin of 20 gives 540; it is page number 1.
     */
    private PdfDocument.Page preparePdfPage(PdfDocument document) {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                printWidth + horizontalMargin * 2, printHeight + verticalMargin * 2, 1).create();
        return document.startPage(pageInfo);
    }

    @Override
    public void saveToFile(File outputFile) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(outputFile);

            // The page must be finished before writeTo, and the document is closed afterwards, so
            // this container can save only once and its canvas must not be used after that.
            document.finishPage(page);

            document.writeTo(fileOutputStream);

            document.close();
        } finally {
            // The stream is closed in finally even when writing fails, while the document is
            // closed only on success.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }
}
