/*
 * Bundles three read-only collections of attachment records (to download, to upload and to
 * remove), which SatMonitorMultimediaSyncStatusPersister writes to JSON files and rebuilds from
 * them.
 */
package pl.com.norveno.android.services.webgis.multimedia;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import pl.com.norveno.android.services.webgis.multimedia.model.AttachmentResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.RemovedAttachmentResponse;

public class FilesToTransfer {

    private final Collection<AttachmentResponse> filesToDownload;
    private final Collection<AttachmentResponse> filesToUpload;
    private final Collection<RemovedAttachmentResponse> filesToRemove;

    public FilesToTransfer(Set<AttachmentResponse> filesToDownload, Set<AttachmentResponse> filesToUpload) {
        // The two-set form has nothing to remove, so getFilesToRemove yields an empty collection.
        this(filesToDownload, filesToUpload, Collections.emptySet());
    }

    public FilesToTransfer(Set<AttachmentResponse> filesToDownload, Set<AttachmentResponse> filesToUpload, Set<RemovedAttachmentResponse> filesToRemove) {
        // unmodifiableCollection wraps rather than copies, so later changes to the passed sets
        // show through the getters, while callers of the getters cannot add or remove; a null set
        // fails here with NullPointerException.
        this.filesToDownload = Collections.unmodifiableCollection(filesToDownload);
        this.filesToUpload = Collections.unmodifiableCollection(filesToUpload);
        this.filesToRemove = Collections.unmodifiableCollection(filesToRemove);
    }

    public Collection<AttachmentResponse> getFilesToDownload() {
        return this.filesToDownload;
    }

    public Collection<AttachmentResponse> getFilesToUpload() {
        return this.filesToUpload;
    }

    public Collection<RemovedAttachmentResponse> getFilesToRemove() {
        return this.filesToRemove;
    }
}
