/*
 * Builds the readable result of a multimedia sync from its end state and four counts, joining
 * fragments with either the platform line separator or ", ". Fragments come in a fixed order:
 * cancelled or failure title, uploaded, downloaded, remained to upload, then remained to download,
 * which is not the parameter order. Counts of zero or less are left out. A separator follows every
 * fragment, and the last one is cut off before returning.
 */
package pl.com.norveno.android.services.webgis.multimedia;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;

public class WebgisMediaSyncSummaryTextCreator {

    public static final String LINE_SEPARATOR = System.lineSeparator();
    public static final String INLINE_SEPARATOR = ", ";

    public static String createText(Context context, boolean multiline, WebgisMultimediaSyncWorkerEndState endState, int downloaded, int uploaded, int remainedToDownload, int remainedToUpload) {
        // All counts zero returns the fixed "nothing changed" text whatever the end state, which
        // also ensures at least one separator exists for the final trim when counts are
        // non-negative.
        if (nothingTransferred(downloaded, uploaded, remainedToDownload, remainedToUpload))
            return context.getString(R.string.satmonitor_multimedia_sync_result_notification_nothing_changed);

        // Example, single line, CANCELLED, uploaded 2, remainedToDownload 3, others 0:
        // "<cancelled>, <uploaded> 2, <remained to download> 3, " loses its trailing ", " and
        // becomes "<cancelled>, <uploaded> 2, <remained to download> 3".
        StringBuilder summaryTextBuilder = new StringBuilder();
        if (WebgisMultimediaSyncWorkerEndState.CANCELLED.equals(endState)) {
            summaryTextBuilder.append(context.getString(R.string.satmonitor_multimedia_sync_result_notification_cancelled_title));
            addFragmentSeparator(summaryTextBuilder, multiline);
        }
        if (WebgisMultimediaSyncWorkerEndState.FAILED.equals(endState)) {
            summaryTextBuilder.append(context.getString(R.string.satmonitor_multimedia_sync_result_notification_unknown_failure));
            addFragmentSeparator(summaryTextBuilder, multiline);
        }
        if (applyFragment(uploaded)) {
            addFragmentWithNumber(context, summaryTextBuilder, R.string.satmonitor_multimedia_sync_result_summary_uploaded, uploaded);
            addFragmentSeparator(summaryTextBuilder, multiline);
        }
        if (applyFragment(downloaded)) {
            addFragmentWithNumber(context, summaryTextBuilder, R.string.satmonitor_multimedia_sync_result_summary_downloaded, downloaded);
            addFragmentSeparator(summaryTextBuilder, multiline);
        }
        if (applyFragment(remainedToUpload)) {
            addFragmentWithNumber(context, summaryTextBuilder, R.string.satmonitor_multimedia_sync_result_summary_remained_to_upload, remainedToUpload);
            addFragmentSeparator(summaryTextBuilder, multiline);
        }

        if (applyFragment(remainedToDownload)) {
            addFragmentWithNumber(context, summaryTextBuilder, R.string.satmonitor_multimedia_sync_result_summary_remained_to_download, remainedToDownload);
            addFragmentSeparator(summaryTextBuilder, multiline);
        }

        removeLastFragmentSeparator(summaryTextBuilder, multiline);

        return summaryTextBuilder.toString();
    }

    private static void removeLastFragmentSeparator(StringBuilder summaryTextBuilder, boolean multiline) {
        // Cuts exactly one separator length, taken from the same constant that
        // addFragmentSeparator appended, so it assumes at least one fragment was written.
        summaryTextBuilder.setLength(summaryTextBuilder.length() - (multiline ? LINE_SEPARATOR.length() : INLINE_SEPARATOR.length()));
    }

    private static void addFragmentSeparator(StringBuilder summaryTextBuilder, boolean multiline) {
        if (multiline) {
            summaryTextBuilder.append(LINE_SEPARATOR);
        } else {
            summaryTextBuilder.append(INLINE_SEPARATOR);
        }
    }

    private static void addFragmentWithNumber(Context context, StringBuilder summaryTextBuilder, int stringResId, int number) {
        summaryTextBuilder.append(context.getString(stringResId));
        summaryTextBuilder.append(' ');
        summaryTextBuilder.append(number);
    }

    private static boolean applyFragment(int number) {
        // Negative counts are treated like zero and produce no fragment.
        return number > 0;
    }

    private static boolean nothingTransferred(int downloaded, int uploaded, int remainedToDownload, int remainedToUpload) {
        return downloaded == 0 && uploaded == 0 && remainedToDownload == 0 && remainedToUpload == 0;
    }
}
