/*
 * Runs a screen that copies one file between a local path and a content Uri, and reports the
 * outcome to the activity that started it. onCreate inflates the layout and then does one of two
 * things: it adopts a SaveFileTask kept from before a configuration change, or it starts a new
 * task built from the subclass's prepareParams. The task reports back through the SaveFileFeedback
 * callbacks. onPreExecute shows an indeterminate bar, onProgressChanged switches the bar to real
 * progress, and onPostExecute sets the activity result, shows a toast and finishes. Subclasses
 * provide the request, the title and, if they want, the result Intent.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.commons.R;

/**
 * Super class for {@link DownloadFileFromUriActivity} and {@link UploadFileToUriActivity}
 */
abstract class TransferFileByUriBaseActivity extends AppCompatActivity implements SaveFileFeedback,
        View.OnClickListener {

    /**
     * These are Intent extra names for the source and the destination, and each subclass chooses
     * the value types; the upload subclass reads a path string and a Uri.
     */
    public static final String SOURCE_KEY = "source_key";

    public static final String DESTINATION_KEY = "destination_key";

    /**
     * Holds the task that drives this transfer. It is handed to the next instance through
     * onRetainCustomNonConfigurationInstance, so a rotation does not restart the copy.
     */
    private SaveFileTask saveFileTask;

    private ProgressBar saveFileProgress;
    private TextView saveFileSpeedText;
    private TextView saveFileEtaText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file);
        Button cancelButton = findViewById(R.id.save_file_cancel);
        cancelButton.setOnClickListener(this);

        saveFileProgress = findViewById(R.id.save_file_progress);
        saveFileSpeedText = findViewById(R.id.save_file_speed);
        saveFileEtaText = findViewById(R.id.save_file_eta);

        TextView saveFileText = findViewById(R.id.save_file_title);
        saveFileText.setText(getTitleText());

        // Checks the custom retained instance first and the plain retained instance second, so
        // that a task kept by either mechanism is picked up.
        Object saveFileTask = getLastCustomNonConfigurationInstance();
        if (saveFileTask == null) {
            saveFileTask = getLastNonConfigurationInstance();
        }
        // A null here means no task survived recreation, so a new transfer starts. Otherwise the
        // kept task gets this instance's content resolver and this instance as its feedback, so
        // its callbacks update the current views instead of the destroyed activity.
        if (saveFileTask == null) {
            startSaveTask();
        } else {
            this.saveFileTask = (SaveFileTask) saveFileTask;
            this.saveFileTask.updateContext(getContentResolver(), this);
        }
    }

    /**
     * Called only when a new task starts. An exception thrown here propagates out of onCreate.
     */
    protected abstract SaveFileRequest prepareParams();

    /**
     * Returns a string resource id, which is passed straight to TextView.setText.
     */
    protected abstract Integer getTitleText();

    private void startSaveTask() {
        this.saveFileTask = new SaveFileTask(getContentResolver(), this);
        this.saveFileTask.execute(prepareParams());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returning the task, even while it is still running, lets onCreate in the recreated
        // activity find it and rebind it.
        return (saveFileTask != null) ? saveFileTask : null;
    }

    @Override
    public void onPreExecute() {
        this.saveFileProgress.setIndeterminate(true);
        this.saveFileSpeedText.setText(""); //clear
        this.saveFileEtaText.setText("");
    }

    @Override
    public void onProgressChanged(SaveFileTaskProgress saveFileTaskProgress) {
        // The bar is left indeterminate by onPreExecute, so the first progress report switches it
        // to determinate mode before the value is set.
        if (saveFileProgress.isIndeterminate()) {
            this.saveFileProgress.setIndeterminate(false);
        }
        this.saveFileProgress.setProgress(saveFileTaskProgress.progress);
    }

    @Override
    public void onPostExecute(SaveFileResult saveFileResult) {
        // Any result other than SUCCESS is treated as a failure and yields RESULT_CANCELED. The
        // activity finishes in both cases.
        if (SaveFileResult.SaveFileResultEnum.SUCCESS.equals(saveFileResult.result)) {
            Intent data = prepareSuccessResultIntentData(saveFileResult);
            setResult(RESULT_OK, data);
            Toast.makeText(this, R.string.intent_picker_save_on_device_success, Toast.LENGTH_LONG).show();
        } else {
            setResult(RESULT_CANCELED);
            Toast.makeText(this, R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * @return returned intent will be used as onActivityResult data
     */
    protected Intent prepareSuccessResultIntentData(SaveFileResult saveFileResult) {
        return null;
    }

    @Override
    public void onClick(View view) {
        // Asks the task to cancel and reports RESULT_CANCELED right away, without waiting for
        // onPostExecute.
        this.saveFileTask.cancel(true);
        setResult(RESULT_CANCELED);
        finish();
    }
}
