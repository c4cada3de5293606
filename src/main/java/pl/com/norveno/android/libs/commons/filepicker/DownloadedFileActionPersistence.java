package pl.com.norveno.android.libs.commons.filepicker;

/**
 * Interfejs dla Activity realizujących czynność na pobranym pliku np. Warstwa z pliku.
 * Zapamiętuje kod żądania, który ma zostać obsłużony po pobraniu pliku.
 * **/
public interface DownloadedFileActionPersistence {
    /**
     * Called before the picker opens, because the picker result always arrives under
     * DownloadFileFromUriActivity.REQUEST_CODE and the real action code must be recovered
     * afterwards.
     */
    void setRequestCodeAfterFileDownload(Integer pickFileResultCode);
}
