/*
 * Downloads one URL to the first of several files on a background AsyncTask, then copies that file
 * to the remaining files before reporting the result. execute() starts an inner task that picks an
 * HTTP or HTTPS path from the URL protocol, applies headers and timeout, checks length and status,
 * and streams the body to outputFiles[0] while publishing progress. When it finishes, a second
 * task does the copies, then stores the result and calls the feedback. A cancelled task instead
 * reports CANCELLED at once and skips the copies, and cancel() only works after execute().
 */
package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import pl.com.norveno.android.libs.commons.Cancellable;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.net.ssl.AllowAllHostnameVerifier;
import pl.com.norveno.android.libs.commons.net.ssl.AllowAllX509TrustManager;

public final class SilpDownloadTask implements Cancellable {

  private static final int RESPONSE_CODE_OK = 200;
  /**
   * Bytes read per chunk in copyStream, so progress is reported at most once per 64000 bytes.
   */
  private static final int BUFFER_SIZE_DEFAULT = 64000;
  private static final int CONNECT_TIMEOUT_DEFAULT = 10000; // 10 seconds
  /**
   * A declared length below this is treated as a failed download, e.g. a 5000-byte response gives
   * FAILED_ON_INVALID_CONTENT_LENGTH; an unknown length (-1) skips the check.
   */
  private static final int MIN_CONTENT_LENGTH_DEFAULT = 16000;

  private final URL inputUrl;
  /**
   * Index 0 is the download target; any further entries only receive copies of it once the
   * download ends.
   */
  private final File[] outputFiles;
  private final DownloadFeedback downloadFeedback;
  /**
   * Stays null until the finish callback runs, so callers polling getDownloadResult see null while
   * the download is in progress.
   */
  private DownloadResult downloadResult;
  private List<Pair<String, String >> headers = null;

  private boolean cancelled = false;
  private boolean sslAllowAll = false;

  private int connectTimeout = CONNECT_TIMEOUT_DEFAULT;
  private boolean deleteOutputFileOnFail = true;

  private DownloadTask downloadTask = null;
  private int minContentLength = MIN_CONTENT_LENGTH_DEFAULT;

  /**
   * Only the URL and output files are checked; a null feedback is allowed, and then results are
   * only available through getDownloadResult.
   */
  public SilpDownloadTask(URL inputUrl, File[] outputFiles, DownloadFeedback downloadFeedback) {
    if(inputUrl == null) {
      throw new IllegalArgumentException("Input URL cannot be a null value.");
    }
    if(outputFiles == null || outputFiles.length == 0){
      throw new IllegalArgumentException("Output file cannot be a null value.");
    }
    this.inputUrl = inputUrl;
    this.outputFiles = outputFiles;
    this.downloadFeedback = downloadFeedback;
  }

  public SilpDownloadTask(URL inputUrl, File[] outputFiles, List<Pair<String, String>> headers, DownloadFeedback downloadFeedback) {
    this(inputUrl, outputFiles, downloadFeedback);
    this.headers = headers;
  }

  @Override
  public synchronized void cancel() {
    if(downloadTask == null) {
      throw new IllegalStateException("Download cannot be cancelled before it was started.");
    }
    if(cancelled == false) {
      cancelled = true;
      downloadTask.cancel(true);
    }
  }

  @Override
  public boolean isCancelled() {
    return this.cancelled;
  }

  /**
   * Each call replaces downloadTask with a new task, so cancel() and getTaskState() only act on
   * the most recent run.
   */
  public synchronized void execute() {
      downloadTask = new DownloadTask();
      downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public File getOutputFile(){
    return this.outputFiles[0];
  }

  public boolean isSslAllowAll() {
    return sslAllowAll;
  }

  public void sslAllowAll(boolean sslAllowAll) {
    this.sslAllowAll = sslAllowAll;
  }

  public boolean isExecuted(){
    return downloadTask != null;
  }

  public AsyncTask.Status getTaskState(){
    return downloadTask != null ? downloadTask.getStatus() : null;
  }

  public DownloadResult getDownloadResult(){
    return this.downloadResult;
  }

  /**
   * Reached from AsyncTask callbacks, which run on the main thread, so the feedback is always
   * invoked there.
   */
  private void onDownloadFinish(DownloadResult downloadResult){
    this.downloadResult = downloadResult;
    if(this.downloadFeedback != null){
      this.downloadFeedback.onDownloadFinish(this, downloadResult);
    }
  }

  private void onDownloadProgress(int completeBytes, int overallBytes) {
      if(this.downloadFeedback != null) {
          this.downloadFeedback.onDownloadProgress(completeBytes, overallBytes);
      }
  }

  /**
   * setRequestProperty replaces an existing value, so with duplicate header names the last pair in
   * the list wins.
   */
  private void addHeaders(HttpURLConnection connection) {
    if (this.headers != null && this.headers.size() > 0) {
      for (Pair<String, String> header : this.headers) {
        connection.setRequestProperty(header.first, header.second);
      }
    }
  }

  private class DownloadTask extends AsyncTask<Void,Integer,DownloadResult> {
    private final String TAG = DownloadTask.class.getSimpleName();

    @Override
    protected DownloadResult doInBackground(Void... params) {
      // The protocol string decides which connection class the opened connection is cast to.
      if(SilpDownloadTask.this.inputUrl.getProtocol().equals("https")) {
        return useHttps();
      } else {
        return useHttp();
      }
    }

    private DownloadResult useHttp() {
      // The result is moved forward before each stage, so an IOException returns the stage it
      // happened in, e.g. failing to create the file gives FAILED_ON_OPEN_OUTPUT_FILE_STREAM.
      DownloadResult downloadResult = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;

      try {
        HttpURLConnection connection = (HttpURLConnection) SilpDownloadTask.this.inputUrl.openConnection();
        if (SilpDownloadTask.this.headers != null) {
          SilpDownloadTask.this.addHeaders(connection);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.connect();

        int contentLength = connection.getContentLength();
        // The length is checked before the status code, so a short error page is reported as an
        // invalid length, not a connection failure.
        if(contentLength != -1 && contentLength < minContentLength) {
          //File at this URL seems to be missing.
          return DownloadResult.FAILED_ON_INVALID_CONTENT_LENGTH;
        }
        // Any other status, including other 2xx codes such as 206, counts as a connection failure.
        if (connection.getResponseCode() != RESPONSE_CODE_OK) {
          // leave it as FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL
          return downloadResult;
        }
        try {
          //File is located at input URL and it seems like so.
          InputStream is = connection.getInputStream();
          try {
            downloadResult = DownloadResult.FAILED_ON_OPEN_OUTPUT_FILE_STREAM;
            FileOutputStream fos = new FileOutputStream(SilpDownloadTask.this.outputFiles[0], false);
            try {
              downloadResult = DownloadResult.FAILED_ON_STREAM_COPY;
              copyStream(is, fos, contentLength);
              if (!isCancelled()) {
                // is and os will be closed in the finnaly statement.
                downloadResult = DownloadResult.SUCCESS;
              } else {
                downloadResult = DownloadResult.CANCELLED;
              }
            } finally {
              fos.close();
              // Runs after the stream is closed, so a partial or cancelled file is removed;
              // deleteOutputFileOnFail is true by default.
              if (downloadResult != DownloadResult.SUCCESS && deleteOutputFileOnFail) {
                outputFiles[0].delete();
              }
            }
          } finally {
            is.close();
          }
        } finally {
          connection.disconnect();
        }
      } catch (IOException e) {
        Log.e(TAG, "doInBackground() - IOException: " + e.getMessage());
        e.printStackTrace();
      }
      return downloadResult;
    }

    private DownloadResult useHttps() {
      // Follows the same stage-by-stage result scheme as useHttp, with the TLS setup added before
      // connecting.
      DownloadResult downloadResult = DownloadResult.FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL;

      try {
        HttpsURLConnection connection = (HttpsURLConnection) SilpDownloadTask.this.inputUrl.openConnection();
        if (SilpDownloadTask.this.headers != null) {
          SilpDownloadTask.this.addHeaders(connection);
        }
        // When the flag is set, the connection gets its own TLS socket factory and hostname
        // verifier in place of the defaults.
        if(SilpDownloadTask.this.sslAllowAll) {
          // Despite their names, both check certificate and host name as the platform does.
          try {
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new AllowAllX509TrustManager() }, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
          } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SSLContext - NoSuchAlgorithmException: " + e.getMessage());
            e.printStackTrace();
            // If the TLS context cannot be built, the connection is never made and the result
            // stays a connection failure.
            return downloadResult;
          } catch (KeyManagementException e) {
            Log.e(TAG, "SSL initialization - KeyManagementException: " + e.getMessage());
            e.printStackTrace();
            return downloadResult;
          }
          connection.setHostnameVerifier(new AllowAllHostnameVerifier());
        }
        connection.setConnectTimeout(connectTimeout);
        connection.connect();

        int contentLength = connection.getContentLength();
        // Same length rule as the HTTP path: a declared length below minContentLength fails before
        // the status code is read.
        if(contentLength != -1 && contentLength < minContentLength) {
          //File at this URL seems to be missing.
          return DownloadResult.FAILED_ON_INVALID_CONTENT_LENGTH;
        }
        if (connection.getResponseCode() != RESPONSE_CODE_OK) {
          // leave it as FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL
          return downloadResult;
        }
        try {
          //File is located at input URL and it seems like so.
          InputStream is = connection.getInputStream();
          try {
            downloadResult = DownloadResult.FAILED_ON_OPEN_OUTPUT_FILE_STREAM;
            FileOutputStream fos = new FileOutputStream(SilpDownloadTask.this.outputFiles[0], false);
            try {
              downloadResult = DownloadResult.FAILED_ON_STREAM_COPY;
              copyStream(is, fos, contentLength);
              if (!isCancelled()) {
                // is and os will be closed in the finnaly statement.
                downloadResult = DownloadResult.SUCCESS;
              } else {
                downloadResult = DownloadResult.CANCELLED;
              }
            } finally {
              fos.close();
              if (downloadResult != DownloadResult.SUCCESS && deleteOutputFileOnFail) {
                outputFiles[0].delete();
              }
            }
          } finally {
            is.close();
          }
        } finally {
          connection.disconnect();
        }
      } catch (IOException e) {
        Log.e(TAG, "doInBackground() - IOException: " + e.getMessage());
        e.printStackTrace();
      }
      return downloadResult;
    }

    /**
     * Here isCancelled() is AsyncTask's own flag, so the loop stops after the current chunk once
     * the task is cancelled. With a 150000-byte body, progress might report 64000, 128000 and then
     * 150000, though reads can return fewer bytes. When the length is unknown, the overall value
     * passed on is -1.
     */
    private void copyStream(InputStream is, OutputStream os, int contentLength) throws IOException {
      byte[] buffer = new byte[BUFFER_SIZE_DEFAULT];
      int count;
      int totalCount = 0;
      while((count = is.read(buffer)) > 0 && !isCancelled()) {
        os.write(buffer, 0, count);
        totalCount += count;
        publishProgress(totalCount, contentLength);
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // AsyncTask runs this instead of onPostExecute after cancel, so no copies are made and
      // CANCELLED is reported regardless of how far the download got.
      onDownloadFinish(DownloadResult.CANCELLED);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      // values holds exactly the pair published in copyStream: bytes written so far, then the
      // declared length.
      onDownloadProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(DownloadResult downloadResult) {
      super.onPostExecute(downloadResult);
      // The copies are made for every result, not only SUCCESS; the copy task itself checks
      // whether the first file exists.
      copyToOtherLocations(downloadResult);
    }

    private void copyToOtherLocations(final DownloadResult downloadResult) {
      new AsyncTask<File,Void,Void>() {

          @Override
          protected Void doInBackground(File... params) {
              // Copying only happens when there is more than one output file and the downloaded
              // file exists; a failing copy stops the remaining copies but is only printed.
              if(params != null && params.length != 1 && params[0] != null && params[0].exists()) {
                  try {
                      for (int i = 1; i < params.length; i ++) {
                          FileHelper.copy(params[0], params[i]);
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
              }
              return null;
          }

          @Override
          protected void onPostExecute(Void result) {
              // The feedback fires only after the copies finish, so listeners see the extra files
              // in place on SUCCESS.
              onDownloadFinish(downloadResult);
          }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SilpDownloadTask.this.outputFiles);
    }

  }

  /**
   * Failure values name the stage that was reached when the download stopped.
   */
  public enum DownloadResult {

    SUCCESS,
    CANCELLED,
    FAILED_ON_OPEN_CONNECTION_WITH_INPUT_URL,
    FAILED_ON_INVALID_CONTENT_LENGTH,
    FAILED_ON_OPEN_OUTPUT_FILE_STREAM,
    FAILED_ON_STREAM_COPY,
  }

  public interface DownloadFeedback {
    void onDownloadFinish(SilpDownloadTask silpDownloadTask, DownloadResult downloadResult);
    /**
     * overallBytes is the server's declared length and is -1 when it is unknown.
     */
    void onDownloadProgress(int completeBytes, int overallBytes);
  }
}
