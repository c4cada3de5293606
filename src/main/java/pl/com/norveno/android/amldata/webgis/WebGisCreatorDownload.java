/*
 * Holds a DownloadPackageLink together with a flag for whether non-LMN layers are downloaded as
 * well. Both values are set in the constructor and can be changed through plain setters, with no
 * checks, so a null link is stored as given.
 */
package pl.com.norveno.android.amldata.webgis;

import pl.com.norveno.android.amldata.silp.DownloadPackageLink;

public class WebGisCreatorDownload {
    private DownloadPackageLink downloadPackageLink;
    private boolean downloadNonLmnLayers;

    public WebGisCreatorDownload(DownloadPackageLink downloadPackageLink, boolean downloadNonLmnLayers) {
        this.downloadPackageLink = downloadPackageLink;
        this.downloadNonLmnLayers = downloadNonLmnLayers;
    }

    public DownloadPackageLink getDownloadPackageLink() {
        return downloadPackageLink;
    }

    public void setDownloadPackageLink(DownloadPackageLink downloadPackageLink) {
        this.downloadPackageLink = downloadPackageLink;
    }

    public boolean isDownloadNonLmnLayers() {
        return downloadNonLmnLayers;
    }

    public void setDownloadNonLmnLayers(boolean downloadNonLmnLayers) {
        this.downloadNonLmnLayers = downloadNonLmnLayers;
    }
}
