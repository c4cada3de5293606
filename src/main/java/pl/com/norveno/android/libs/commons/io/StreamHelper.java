package pl.com.norveno.android.libs.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamHelper {

    /**
     * The buffer is also the largest chunk of a single read and progress step.
     */
    public static final int BUFFER_LENGTH_DEFAULT = 64000;
    
    public static interface CopyProgress {
        /**
         * @param currentLength cumulative amount of bytes transferred in current copy
         * that passed successfully.
         * @param totalLength if can be determined this is total length of source file
         * to copy. Otherwise null value is received. 
         */
        void publishProgress(long currentLength, Long totalLength);
    }
    
    /** Copy stream connectionOfSrc to
     * stream connectionOfOutput <p>
     * After every chunk written, progress listener (if was provided and
     * available bytes are known) is called with information about progress.
     * @param connectionOfSrc
     * @param connectionOfOutput
     * @param progressListener
     * @param availableBytes max number of bytes that can be read or null if not
     * known.
     * @throws IOException
     */
    public static void copyStream(InputStream connectionOfSrc
    		, OutputStream connectionOfOutput
    		, CopyProgress progressListener
    		, Long availableBytes) throws IOException {
    	copyStream(connectionOfSrc, connectionOfOutput, BUFFER_LENGTH_DEFAULT, 
    			progressListener, availableBytes);
    }
    
    public static void copyStream(InputStream connectionOfSrc
            , OutputStream connectionOfOutput) throws IOException {
        copyStream(connectionOfSrc, connectionOfOutput, BUFFER_LENGTH_DEFAULT, 
                null, null);
    }
    
    public static void copyStream(InputStream connectionOfSrc
    		, OutputStream connectionOfOutput
    		, int bufferSizeMAX
    		, CopyProgress progressListener
    		, Long availableBytes) throws IOException {
    	if(bufferSizeMAX < 1) {
    		throw new IllegalArgumentException("Buffer length cannot be less than one.");
    	}

    	long current = 0;
    	
    	final byte[] buffer = new byte[bufferSizeMAX];
    	
    	for(;;) {
            int readedSegmentLength = connectionOfSrc.read(buffer);
            // A return of 0 is treated like end of stream; a short read does not end the copy.
            if(readedSegmentLength <= 0) {
            	break;
            }
            
            connectionOfOutput.write(buffer, 0, readedSegmentLength);
            
            // Progress is counted only when a total is known, so a listener with a null total is
            // never called.
            if (progressListener != null && availableBytes != null) {
	            current += readedSegmentLength;
	            progressListener.publishProgress(current, availableBytes);
            }
    	}
    }

    
}
