/*
 * Downloads an image over an HttpURLConnection and decodes it into a Bitmap, optionally decoding
 * into a caller-supplied bitmap to reuse its memory. The timeout and extra request headers are set
 * on the instance first, and every fromURL overload ends in the URL-and-bitmap variant, which
 * applies them to each new connection. An optional Recyclable parent is checked after the response
 * stream opens; if it reports recycled, nothing is decoded and null is returned.
 */
package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import pl.com.norveno.android.libs.commons.Recyclable;

@SuppressWarnings("FieldCanBeLocal")
public class BitmapDownloader {
    /**
     * Milliseconds; one value serves as both the connect and the read timeout, so a default
     * downloader waits up to 15 s for each.
     */
    private static final int CONNECT_TIMEOUT_DEFAULT = 15000;

    private int connectTimeout;
    private Map<String, String> extraHeaders;
 
    private Recyclable recyclableParent = null;

    
    public BitmapDownloader() {
        this(CONNECT_TIMEOUT_DEFAULT);
    }
    
    public BitmapDownloader(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        this.extraHeaders = new HashMap<>();
    }

    /**
     * The map keeps one entry per key, so adding the same header name again replaces the earlier
     * value.
     */
    public void addHeader(String key, String value) {
        this.extraHeaders.put(key, value);
    }
    
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Allows to specify parent {@link Recyclable} object to be able to abort execution when parent is recycled.  
     * @param recyclableParent parent {@link Recyclable} object
     */
    public void setRecyclableParent(Recyclable recyclableParent) {
        this.recyclableParent = recyclableParent;
    }
    
    public Bitmap fromURL(String url) throws IOException {
        return this.fromURL(url, null);
    }
 
    /**
     * The String is parsed with new URL, so a malformed address throws MalformedURLException,
     * which is an IOException.
     */
    public Bitmap fromURL(String url, Bitmap inBitmap) throws IOException {
        return this.fromURL(new URL(url), inBitmap);
    }
    
    public Bitmap fromURL(URL url) throws IOException {
        return this.fromURL(url, null);
    }
    
    public Bitmap fromURL(URL url, Bitmap inBitmap) throws IOException {
        // The cast expects an http or https URL; a connection of another type makes it throw
        // ClassCastException.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(this.connectTimeout);
        conn.setReadTimeout(this.connectTimeout);

        if (!this.extraHeaders.isEmpty()) {
            for (Map.Entry<String, String> headerToAdd : this.extraHeaders.entrySet()) {
                conn.setRequestProperty(headerToAdd.getKey(), headerToAdd.getValue());
            }
        }
        
        // Headers are applied before this call because request properties cannot be changed once
        // connected. The recycled check comes later, so it skips only the decoding, not the
        // request.
        conn.connect();
        
        try {
            InputStream inputStream = conn.getInputStream();

            try {
                Bitmap bitmap = null;

                if (!this.wasParentRecycled()) {
                    if (inBitmap != null)  {
                        final BitmapFactory.Options options = new BitmapFactory.Options();

                        // Try to utilise previously allocated memory
                        options.inMutable = true;
                        options.inBitmap = inBitmap;

                        // Sample size 1 decodes at full resolution with four bytes per pixel, so a
                        // 100x50 image needs 20000 bytes from the reused bitmap.
                        options.inSampleSize = 1;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } else {
                        // decodeStream returns null when the data is not a decodable image, so
                        // callers must handle null here as well as in the recycled case.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                }

                return bitmap;
            } finally {
                // The stream closes in the inner finally and the connection disconnects in the
                // outer one, so both run even when decoding throws.
                inputStream.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * False when no parent was set.
     */
    private boolean wasParentRecycled() {
        return (this.recyclableParent != null) && (this.recyclableParent.isRecycled());
    }
}
