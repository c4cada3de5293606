/*
 * Runs RecommendationEncryptor.encrypt off the main thread as an Android AsyncTask and hands the
 * result to a listener. doInBackground reads only the first input, encrypts with the private key
 * given to the constructor, and swallows crypto exceptions so that onPostExecute, on the main
 * thread, passes the listener either the encrypted list or null. Logging happens only when
 * detailedNotesSyncLog is set, and progress reaches the listener only when its value changes.
 */
package pl.com.jalrovia.sync.encryption;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.EncryptedRecommendationModel;

public class RecommendationEncryptionTask extends AsyncTask<RecommendationEncryptInput, Integer, List<EncryptedRecommendationModel>> {
    private RecommendationEncryptionTaskListener listener;
    /**
     * Starts at -1, below any percentage, so the first progress value is always forwarded.
     */
    private int lastPublishedProgress = -1;
    private String privateKey;
    private boolean detailedNotesSyncLog;

    public RecommendationEncryptionTask(RecommendationEncryptionTaskListener listener, String privateKey, boolean detailedNotesSyncLog) {
        this.detailedNotesSyncLog = detailedNotesSyncLog;
        this.listener = listener;
        this.privateKey = privateKey;
    }

    @Override
    protected List<EncryptedRecommendationModel> doInBackground(RecommendationEncryptInput... noteModels) {
        logIfRequired("RecommendationEncryptionTask", "going to encrypt these recommendations " + noteModels[0]);
        List<EncryptedRecommendationModel> recommendation = null;

        try {
            recommendation = RecommendationEncryptor.encrypt(noteModels[0].recommendation, noteModels[0].recommendationKey, this.privateKey);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException |  InvalidKeySpecException | InvalidKeyException | BadPaddingException |  IllegalBlockSizeException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            logIfRequired("RecommendationEncryptionTask", "NoSuchPaddingException | InvalidAlgorithmParameterException |  InvalidKeySpecException | InvalidKeyException | BadPaddingException |  IllegalBlockSizeException | NoSuchAlgorithmException | UnsupportedEncodingException details below");
            logIfRequired("RecommendationEncryptionTask", e);
            e.printStackTrace();
        }

        return recommendation;
    }

    @Override
    protected void onPostExecute(List<EncryptedRecommendationModel> recommendationModelList) {
        logIfRequired("RecommendationEncryptionTask", recommendationModelList == null ? "null": recommendationModelList);
        // Null means a crypto exception was caught, while an empty list means no recommendation
        // matched a key.
        this.listener.onRecommendationEncryptionFinished(recommendationModelList);
        
    }

    @Override
    protected void onProgressUpdate(Integer... percentCompleted) {
        // Repeated values are dropped, so 40, 40, 41 reaches the listener as 40 and 41; the
        // message argument is always null.
        if (lastPublishedProgress != percentCompleted[0]) {
            listener.onRecommendationEncryptionProgress(null, percentCompleted[0]);
            lastPublishedProgress = percentCompleted[0];
        }
    }

    private void logIfRequired(String className, Object details) {
        if (detailedNotesSyncLog) {
            XlogInitialisator.getInstance().log(className, details);
        }
    }

    public interface RecommendationEncryptionTaskListener {
        void onRecommendationEncryptionProgress(String message, int progress);

        void onRecommendationEncryptionFinished(List<EncryptedRecommendationModel> recommendations);
    }
}
