package pl.com.jalrovia.sync;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import pl.com.jalrovia.sync.dialogs.SaveKeyIntentPicker;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;

/**
 * Writes the user's note keys to a file (private key on the first line, public key on the second,
 * as NoteEncryptionHelper.importKeyFile reads it) and offers the file to be shared or saved.
 * Parameters: private key, public key (Base64).
 */
public class SaveKeyAsyncTask extends AsyncTask<String, Void, File> {
    private static final String TAG = SaveKeyAsyncTask.class.getSimpleName();
    private static final String KEY_FILE_NAME = "notes_key.txt";

    private final AppCompatActivity activity;

    public SaveKeyAsyncTask(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    protected File doInBackground(String... keys) {
        // The app's own cache, which other apps cannot read; the share picker serves it from there.
        File keyFile = new File(activity.getCacheDir(), KEY_FILE_NAME);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(keyFile), StandardCharsets.UTF_8)) {
            writer.write(keys[0] + "\n" + keys[1] + "\n");
            return keyFile;
        } catch (IOException e) {
            Log.e(TAG, "Key file not written", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File keyFile) {
        if (keyFile == null || activity.isFinishing())
            return;
        SaveKeyIntentPicker picker = new SaveKeyIntentPicker();
        Bundle args = new Bundle();
        args.putString(ShareIntentPicker.FILE_URI_KEY, keyFile.getAbsolutePath());
        args.putString(ShareIntentPicker.FILE_MIME_TYPE, "text/plain");
        args.putBoolean(ShareIntentPicker.SAVE_FILE, false);
        picker.setArguments(args);
        picker.show(activity.getSupportFragmentManager(), ShareIntentPicker.INTENT_PICKER_DIALOG_FRAGMENT);
    }
}
