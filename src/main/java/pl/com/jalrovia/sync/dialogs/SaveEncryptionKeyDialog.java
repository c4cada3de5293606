/*
 * Shows a prompt about backing up the encryption key and records the answer. Pressing either
 * button marks the question as answered in a private preferences file and closes the dialog.
 * Pressing OK also saves the checkbox choice, both through NoteSettingsPersister and in that file,
 * and hands the stored private and public key strings to a SaveKeyAsyncTask running on the shared
 * thread pool.
 */
package pl.com.jalrovia.sync.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.SaveKeyAsyncTask;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;

public class SaveEncryptionKeyDialog extends AppCompatDialogFragment implements View.OnClickListener {
    public static final String TAG = SaveEncryptionKeyDialog.class.getSimpleName();
    private static final String ENCRYPTION_KEY_PREFERENCES = "encryption_preferences_key";
    private static final String CREATE_COPY_OF_ENCRYPTION_KEY_VALUE = "create_a_copy_of_encryption_key_value";
    private static final String ENCRYPTION_KEY_QUESTION = "encryption_key_question";
    /**
     * Kept between clicks so that exportKey can skip starting a second task while an earlier one
     * has not finished.
     */
    SaveKeyAsyncTask saveAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_synchronization_backup_key, container, false);
        getDialog().setTitle(R.string.backup_encryption_key_title);
        TextView tv = view.findViewById(R.id.warning_msg);
        tv.setText(R.string.backup_encryption_key_message);
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Runs for every click, not only OK, so cancelling also records the question as answered.
        SharedPreferences preferences = getActivity().getSharedPreferences(ENCRYPTION_KEY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(ENCRYPTION_KEY_QUESTION, false);

        if (view.getId() == R.id.ok) {
            View v = getView();
            // getView() returns the layout inflated in onCreateView, which is where the checkbox
            // lives.
            CheckBox isBackupChecked = v.findViewById(R.id.create_backup_key_copy);
            NoteSettingsPersister.setKeyAutoBackup(getActivity(), isBackupChecked.isChecked());
            edit.putBoolean(CREATE_COPY_OF_ENCRYPTION_KEY_VALUE, isBackupChecked.isChecked());
            exportKey();
        }
        edit.apply();
        dismiss();
    }

    private void exportKey() {
        Log.d(TAG, "Saving private key for sync");
        // A pending or running task makes this call do nothing; only a missing or finished task is
        // replaced.
        if (saveAsyncTask == null || saveAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            // The cast requires the host activity to be an AppCompatActivity.
            saveAsyncTask = new SaveKeyAsyncTask((AppCompatActivity) getActivity());
            String privateKeyString = NoteSettingsPersister.getPrivateKey(getActivity());
            String publicKeyString = NoteSettingsPersister.getPublicKey(getActivity());
            // The key strings are passed private first, then public. THREAD_POOL_EXECUTOR lets the
            // task run alongside other AsyncTasks instead of queueing on the serial default
            // executor.
            saveAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, privateKeyString, publicKeyString);
        }
    }
}
