package pl.com.jaldetra.pdfprint;

/**
 * Steps of a PDF print that report their progress ("actionProgress" broadcasts, extra "actionType").
 */
public class PdfPrintAction {
    public enum ACTION {
        DRAWING_ONLINE,
        DRAWING_VECTORS
    }
}
