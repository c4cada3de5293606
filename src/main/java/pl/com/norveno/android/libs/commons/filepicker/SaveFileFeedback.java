/*
 * Receives the start, progress and result callbacks of SaveFileTask.
 */
package pl.com.norveno.android.libs.commons.filepicker;

interface SaveFileFeedback {

    void onPreExecute();
    void onProgressChanged(SaveFileTaskProgress progress);
    void onPostExecute(SaveFileResult result);
}
