/*
 * Copies bytes from the stream returned by connectToCorrectionsStream into the device file at a
 * fixed path until that stream ends. It then closes both and tells the listener it finished, or
 * calls onError if any IOException occurs.
 */
package pl.com.norveno.android.libs.devicefile;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.com.norveno.android.libs.BaseRtkLoop;
import pl.com.norveno.android.libs.RtkLoopListener;

public class LT800RtkLoop extends BaseRtkLoop {

    public LT800RtkLoop(RtkLoopListener listener) throws IOException {
        super("LT800RtkLoop", listener);
    }

    @Override
    public void run () {
        byte[] buffer = new byte[2048];
        int readLen;

        try {
            setRunningOnTrue();
            InputStream stream = connectToCorrectionsStream();

            File fileTty = new File("/dev/ttyHS1");

            FileOutputStream outFile = new FileOutputStream(fileTty);

            try {
                // A readLen of -1 marks the end of the stream and ends the loop; a count of zero
                // writes nothing.
                while((readLen = stream.read(buffer, 0, buffer.length)) >= 0) {
                    if(readLen > 0) {
                        outFile.write(buffer, 0, readLen);
                    }
                }
            } finally {
                stream.close();
                outFile.close();

                if(getRunning()) {
                    //avoid closing already closed
                    closeCorrectionsServerSocket();
                    setRunningOnFalse();
                }
            }

            //after finish loop reading
            //notify the listener
            this.listener.onFinishedLoop();

        } catch (IOException e) {
            // Connecting, opening the device file, reading, writing and closing all throw into
            // here, so the listener gets onError instead of onFinishedLoop.
            Log.e(getTAG(), "Error handling socket: " + e.getMessage());
            e.printStackTrace();
            this.listener.onError();
        }
    }
}
