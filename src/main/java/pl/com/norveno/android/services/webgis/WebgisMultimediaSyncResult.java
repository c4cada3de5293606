/*
 * Immutable summary of a multimedia sync run: its end state, end time, transfer counts and the
 * attachments still pending in each direction.
 */
package pl.com.norveno.android.services.webgis;

import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorkerEndState;
import pl.com.norveno.android.services.webgis.multimedia.model.AttachmentResponse;

public class WebgisMultimediaSyncResult {

    public final WebgisMultimediaSyncWorkerEndState endState;
    /**
     * This is boxed, so it can be null.
     */
    public final Long resultEndTime;

    public final int resultDownloadedNumber;
    public final int resultUploadedNumber;

    public final int resultRemainedToDownload;
    public final int resultRemainedToUpload;

    public final Set<AttachmentResponse> remainedToDownload;
    public final Set<AttachmentResponse> remainedToUpload;


    /**
     * In this counts-only form the pending sets are empty, so they can disagree with the counts;
     * for example, resultRemainedToDownload can be 5 while remainedToDownload is empty.
     */
    public WebgisMultimediaSyncResult(final WebgisMultimediaSyncWorkerEndState endState, final Long resultEndTime, final int resultDownloadedNumber, final int resultUploadedNumber, final int resultRemainedToDownload, final int resultRemainedToUpload) {
        this.endState = endState;
        this.resultEndTime = resultEndTime;
        this.resultDownloadedNumber = resultDownloadedNumber;
        this.resultUploadedNumber = resultUploadedNumber;
        this.resultRemainedToDownload = resultRemainedToDownload;
        this.resultRemainedToUpload = resultRemainedToUpload;
        remainedToDownload = new HashSet<>();
        remainedToUpload = new HashSet<>();
    }

    /**
     * The counts come from the set sizes at construction, so 3 pending downloads and none to
     * upload give 3 and 0. The sets are kept by reference, so later changes to them do not update
     * the counts.
     */
    public WebgisMultimediaSyncResult(final WebgisMultimediaSyncWorkerEndState endState, final Long resultEndTime, final int resultDownloadedNumber, final int resultUploadedNumber, final Set<AttachmentResponse> remainedToDownload, final Set<AttachmentResponse> remainedToUpload) {
        this.endState = endState;
        this.resultEndTime = resultEndTime;
        this.resultDownloadedNumber = resultDownloadedNumber;
        this.resultUploadedNumber = resultUploadedNumber;
        this.resultRemainedToDownload = remainedToDownload.size();
        this.resultRemainedToUpload = remainedToUpload.size();
        this.remainedToDownload = remainedToDownload;
        this.remainedToUpload = remainedToUpload;
    }
}
