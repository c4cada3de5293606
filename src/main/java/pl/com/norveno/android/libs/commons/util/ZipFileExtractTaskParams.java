/*
 * Holds the three values that execute hands to the background task: the resolver and uri the
 * archive is read from, and the optional feedback that receives progress and the result.
 */
package pl.com.norveno.android.libs.commons.util;

import android.content.ContentResolver;
import android.net.Uri;

public class ZipFileExtractTaskParams {

    final public ContentResolver contentResolver;
    final public Uri zipInputUri;
    final public ZipFileExtractTask.ExtractFeedback extractFeedback;

    public ZipFileExtractTaskParams(ContentResolver contentResolver,
                                    Uri zipInputUri, ZipFileExtractTask.ExtractFeedback extractFeedback) {
        this.zipInputUri = zipInputUri;
        this.contentResolver = contentResolver;
        this.extractFeedback = extractFeedback;
    }
}
