/*
 * Wraps the RecordSelectionInfo a search returned; a null selection counts as an empty result.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import pl.com.norveno.android.amldata.RecordSelectionInfo;

public class AdressSearchResult {
    public final RecordSelectionInfo selectionInfo;
    public AdressSearchResult(RecordSelectionInfo selectionInfo) {
        this.selectionInfo = selectionInfo;
    }
    public boolean isEmpty(){
        return selectionInfo == null;
    }
}
