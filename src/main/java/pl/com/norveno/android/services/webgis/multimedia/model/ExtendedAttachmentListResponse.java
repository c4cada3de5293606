/*
 * Reply of the attachment-list endpoint, adding current attachments and removed attachments to the
 * success flag held by BasicResponse.
 */
package pl.com.norveno.android.services.webgis.multimedia.model;

import java.util.List;

public class ExtendedAttachmentListResponse extends BasicResponse {
    private List<AttachmentResponse> attachments;
    private List<RemovedAttachmentResponse> removedAttachments;

    public ExtendedAttachmentListResponse(boolean success, List<AttachmentResponse> attachments, List<RemovedAttachmentResponse> removedAttachments) {
        super(success);
        this.attachments = attachments;
        this.removedAttachments = removedAttachments;
    }

    /**
     * The no-argument constructor and setters let a reflection-based converter fill the fields;
     * either list stays null until set.
     */
    public ExtendedAttachmentListResponse() {
    }

    public void setAttachments(List<AttachmentResponse> attachments){
        this.attachments = attachments;
    }

    public void setRemovedAttachments(List<RemovedAttachmentResponse> removedAttachments) {
        this.removedAttachments = removedAttachments;
    }

    public List<AttachmentResponse> getAttachments() {
        return attachments;
    }

    public List<RemovedAttachmentResponse> getRemovedAttachments() {
        return removedAttachments;
    }
}
