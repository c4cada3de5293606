/*
 * Decrypts an array of notes on a background thread with one private key string and reports to a
 * DecryptionTaskListener on the UI thread. Progress is published as whole percentages, with
 * repeats filtered out. The result is a list of decrypted NoteModel objects, or null if any note
 * fails with one of the caught crypto or parse exceptions. Logging through XlogInitialisator
 * happens only when detailedNotesSyncLog is true.
 */
package pl.com.jalrovia.sync.encryption;

import android.os.AsyncTask;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;

public class NoteDecryptionTask extends AsyncTask<NoteWithKey, Integer, List<NoteModel>> {
    private DecryptionTaskListener listener;
    private boolean detailedNotesSyncLog;
    private String privateKeyString;
    /**
     * Starts at -1 so that the first published percentage always reaches the listener.
     */
    private int lastPublishedProgress = -1;

    public NoteDecryptionTask(String privateKey, DecryptionTaskListener listener, boolean detailedNotesSyncLog) {
        this.privateKeyString = privateKey;
        this.listener = listener;
        this.detailedNotesSyncLog = detailedNotesSyncLog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logIfRequired(NoteDecryptionTask.class.getSimpleName(), "NoteDecryptionTask");
    }

    @Override
    protected List<NoteModel> doInBackground(NoteWithKey... notesWithKeys) {
        // Each note adds an equal share: with 4 notes the step is 25 and the published values are
        // 25, 50, 75 and 100. With no notes the step is infinite, the loop is skipped and an empty
        // list is returned.
        float progressStep = 100f / notesWithKeys.length;
        float progress = 0;
        List<NoteModel> notesWithDecryptedData = new ArrayList<>();
        try {
            for (NoteWithKey notesWithKey : notesWithKeys) {
                notesWithDecryptedData.add(NotesDecryptor.decrypt(notesWithKey, privateKeyString));
                progress += progressStep;
                publishProgress((int) progress);
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeySpecException | InvalidKeyException | NoSuchPaddingException |
                ParseException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            logIfRequired(NoteDecryptionTask.class.getSimpleName(), "one of those occurred NoSuchAlgorithmException | InvalidAlgorithmParameterException | "
                    + " InvalidKeySpecException | InvalidKeyException | NoSuchPaddingException | "
                    + " ParseException | BadPaddingException | IllegalBlockSizeException  "
                    + " details below");
            logIfRequired(NoteDecryptionTask.class.getSimpleName(), e);

            // One failing note discards the notes already decrypted. Null, unlike an empty list,
            // tells the listener that the batch failed.
            notesWithDecryptedData = null;
        }
        // Published even after a failure, so the listener always ends at 100. If the loop already
        // reached 100, this repeat is filtered out in onProgressUpdate.
        publishProgress(100);
        return notesWithDecryptedData;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Skips repeats caused by truncation: with 300 notes the step is about 0.33, so roughly
        // three notes share each percentage. The listener's String argument is always null here.
        if (lastPublishedProgress != values[0]) {
            listener.onDecryptionProgress(null, values[0]);
            lastPublishedProgress = values[0];
        }
    }

    @Override
    protected void onPostExecute(List<NoteModel> result) {
        listener.onDecryptionFinished(result);
        logIfRequired(NoteDecryptionTask.class.getSimpleName(), "onDecryptionFinished " + (result == null ? "null" : result));
    }


    /**
     * Takes an Object so that exceptions can be logged as well as strings.
     */
    private void logIfRequired(String TAG, Object stringToLog) {
        if (this.detailedNotesSyncLog == true) {
            XlogInitialisator.getInstance().log(TAG, stringToLog);
        }
    }

    public interface DecryptionTaskListener {
        void onDecryptionProgress(String progress, int progressFormat);

        void onDecryptionFinished(List<NoteModel> decryptedNotes);
    }
}
