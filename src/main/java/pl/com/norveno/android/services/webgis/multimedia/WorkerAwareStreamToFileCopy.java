/*
 * Copies an HTTP response body into a file in 64 KiB chunks, checking after every chunk whether
 * the WorkManager worker was stopped. It returns true when the stream ends normally and false as
 * soon as a stop is seen, and closes both streams on every exit.
 */
package pl.com.norveno.android.services.webgis.multimedia;

import androidx.work.Worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import pl.com.norveno.android.libs.commons.io.FileHelper;

public class WorkerAwareStreamToFileCopy {

    private static final int BUFFER_SIZE = 64 * 1024;

    public static boolean copy(ResponseBody body, File outputFile, Worker worker) throws IOException {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            byte[] data = new byte[BUFFER_SIZE];
            output = new FileOutputStream(outputFile);
            input = body.byteStream();
            // read may return fewer bytes than the buffer holds, so only c bytes are written each
            // pass.
            for (int c; (c = input.read(data)) != -1; ) {
                output.write(data, 0, c);
                if (worker.isStopped()) {
                    return false;
                }
            }
            output.flush();
            return true;
        } finally {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
            // a partially written file is discarded when the worker was stopped
            if (worker.isStopped()) {
                FileHelper.justDeleteItProperly(outputFile);
            }
        }
    }
}
