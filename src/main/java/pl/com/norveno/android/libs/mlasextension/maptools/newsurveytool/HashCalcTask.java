/*
 * Runs survey hash validation off the UI thread and reports back through a HashCalcFeedback
 * listener. doInBackground passes the first string argument and the current listener to
 * SurveyToolHelper.validateSurveyHashes. The returned list of error messages reaches
 * onHashCalculationFinished on the UI thread, and any published progress values are forwarded as
 * percents.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class HashCalcTask extends AsyncTask<String, Integer, List<String>>  {
    public interface HashCalcFeedback {
        void onHashCalculationFinished(List<String> errorMessages);

        void onHashCalculationPercentUpdate(int percent);
    }

    private HashCalcFeedback hashCalcFeedback;

    public HashCalcTask(HashCalcFeedback feedback) {
        this.hashCalcFeedback = feedback;
    }

    @Override
    protected List<String> doInBackground(String... strings) {
        try {
            return SurveyToolHelper.validateSurveyHashes(strings[0], hashCalcFeedback);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached when any of the three caught exceptions occurs, so the listener then receives
        // null instead of a list.
        return null;
    }

    @Override
    protected void onPostExecute(List<String> errorMessages) {
        hashCalcFeedback.onHashCalculationFinished(errorMessages);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if(hashCalcFeedback !=null){
            hashCalcFeedback.onHashCalculationPercentUpdate(progress[0]);
        }

    }

    /**
     * Replaces the listener, so later progress and finish callbacks go to the new receiver.
     */
    public void updateActivity(HashCalcFeedback hashCalcFeedback){
        this.hashCalcFeedback = hashCalcFeedback;
    }
}
