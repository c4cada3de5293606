package pl.com.norveno.android.libs.mapdata.dataimport;

import java.io.IOException;

/**
 * Rzucana gdy zip nie zawiera żadnych wpisów
 */
public class InvalidZipFileException extends IOException {

    /**
     * Thrown by unzipFile when the archive yields no entries.
     */
    public InvalidZipFileException(){
        super("Invalid zip file");
    }
}
