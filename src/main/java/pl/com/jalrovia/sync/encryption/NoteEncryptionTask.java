/*
 * Encrypts one batch of notes and key updates on a background thread and delivers a
 * NoteEncryptionTaskOutput to an EncryptionTaskListener on the UI thread. Notes and users go to
 * NotesEncryptor, while each KeysToUpdate is passed with the private key to KeyEncryptor and the
 * results are flattened into one list. A failure while encrypting notes leaves the notes part
 * null, but the key updates are still produced. doInBackground itself never calls publishProgress.
 */
package pl.com.jalrovia.sync.encryption;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.com.jalrovia.KeyEncryptor;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.EncryptedKeysToUpdate;
import pl.com.jalrovia.sync.models.KeysToUpdate;
import pl.com.jalrovia.sync.models.NoteWithKeys;

public class NoteEncryptionTask extends AsyncTask<EncryptionTaskInput, Integer, NoteEncryptionTaskOutput> {
    private EncryptionTaskListener listener;
    private boolean detailedNotesSyncLog;
    private String privateKeyString;
    /**
     * Starts at -1 so that the first published value passes the repeat filter.
     */
    private int lastPublishedProgress = -1;

    public NoteEncryptionTask(EncryptionTaskListener listener, String privateKeyString, boolean detailedNotesSyncLog) {
        this.detailedNotesSyncLog = detailedNotesSyncLog;
        this.listener = listener;
        this.privateKeyString = privateKeyString;
    }

    @Override
    protected NoteEncryptionTaskOutput doInBackground(EncryptionTaskInput... noteWithUsers) {
        // Only the first argument is read; executing with no argument would throw
        // ArrayIndexOutOfBoundsException here.
        logIfRequired(NoteEncryptionTask.class.getSimpleName(), "going to encrypt these notes " + noteWithUsers[0]);
        List<NoteWithKeys> newNotes;
        try {
            newNotes = NotesEncryptor.encrypt(noteWithUsers[0].notes, noteWithUsers[0].users);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidKeyException | InvalidKeySpecException | IllegalBlockSizeException |
                InvalidAlgorithmParameterException | UnsupportedEncodingException e) {
            e.printStackTrace();
            logIfRequired(NoteEncryptionTask.class.getSimpleName(), "NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | " +
                    " InvalidKeyException | InvalidKeySpecException | IllegalBlockSizeException | " +
                    " InvalidAlgorithmParameterException | UnsupportedEncodingException occured details below");
            logIfRequired(NoteEncryptionTask.class.getSimpleName(), e);
            // Null marks the note failure for the listener; the method carries on to the key
            // updates instead of returning.
            newNotes = null;
        }

        List<EncryptedKeysToUpdate> encryptedKeysToUpdates = new ArrayList<>();
        // keysToUpdate must not be null. One KeysToUpdate may yield several EncryptedKeysToUpdate
        // entries, and all of them are appended in input order.
        for (KeysToUpdate keysToUpdate : noteWithUsers[0].keysToUpdate) {
            List<EncryptedKeysToUpdate> update = KeyEncryptor.encrypt(keysToUpdate, privateKeyString);
            encryptedKeysToUpdates.addAll(update);
        }

        // An output object is returned even when note encryption failed, so callers check
        // getNewNotes for null rather than the output itself.
        NoteEncryptionTaskOutput output = new NoteEncryptionTaskOutput();
        output.setEncryptedKeysToUpdates(encryptedKeysToUpdates);
        output.setNewNotes(newNotes);

        return output;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Forwards only changed percentages; the String argument is always null.
        if (lastPublishedProgress != values[0]) {
            listener.onEncryptionProgress(null, values[0]);
            lastPublishedProgress = values[0];
        }
    }

    @Override
    protected void onPostExecute(NoteEncryptionTaskOutput result) {
        // Logs the result before notifying the listener.
        logIfRequired(NoteEncryptionTask.class.getSimpleName(), "encrypted notes " + (result == null ? "null" : result));
        listener.onEncryptionFinished(result);
    }

    private void logIfRequired(String TAG, Object stringToLog) {
        if (this.detailedNotesSyncLog == true) {
            XlogInitialisator.getInstance().log(TAG, stringToLog);
        }
    }

    public interface EncryptionTaskListener {
        void onEncryptionProgress(String progress, int progressFormat);

        void onEncryptionFinished(NoteEncryptionTaskOutput noteEncryptionTaskOutput);
    }
}
