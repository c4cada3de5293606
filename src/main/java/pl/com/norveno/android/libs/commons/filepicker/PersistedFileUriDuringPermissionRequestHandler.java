package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

/**
 * Interfejs dla Activity, które przechowują URI pliku na czas proszenia o uprawnienia.
 * **/
public interface PersistedFileUriDuringPermissionRequestHandler {

    /**
     * Keeps the URI across the runtime permission request so it can be picked up again once the
     * result arrives.
     */
    void persistFileUri(Uri uri);

    Uri getPersistedFileUri();
    void clearPersistedFileUri();
}
