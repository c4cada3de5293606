/*
 * Shared screen for layer imports. It shows a progress bar and text, keeps the close button
 * disabled until onImportFinished runs, and ignores the back button. Subclasses implement
 * startImportService, which is called with the launching intent's extras only on a fresh start. On
 * recreation the import is not started again. Instead, a saved finish message replays
 * onImportFinished so the finished state is restored.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;

public abstract class BaseLayerGroupImportActivity extends Activity implements View.OnClickListener {

    private static final String IMPORT_FINISHED_MSG_PARAM = "importFinishedMsg";
    private static final String IMPORT_SUCCESSFUL_PARAM = "importSuccessful";
    protected View progressBar;
    protected TextView progressText;
    protected Button closeButton;
    protected boolean importSuccessful = false;
    /**
     * The finish message, kept so that a recreated screen can show the result again. It stays null
     * while the import is still running.
     */
    private String importFinishedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layer_import);
        setTitle(R.string.tcloud_activity_title);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        // The button stays disabled until an import result has been shown.
        closeButton.setEnabled(false);
        progressText = findViewById(R.id.progress_text);
        progressText.setText(R.string.importing_vector_file);
        progressBar = findViewById(R.id.progress_bar);

        if (savedInstanceState != null) {
            importSuccessful = savedInstanceState.getBoolean(IMPORT_SUCCESSFUL_PARAM, false);
            importFinishedMessage = savedInstanceState.getString(IMPORT_FINISHED_MSG_PARAM);
            if (importFinishedMessage != null) {
                // The finished state is rebuilt from the saved message. Without a message, the
                // screen stays in its progress state and no new import is started.
                onImportFinished(importFinishedMessage);
            }
        } else {
            startImportService(getIntent().getExtras());
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IMPORT_SUCCESSFUL_PARAM, importSuccessful);
        if (importFinishedMessage != null) {
            outState.putString(IMPORT_FINISHED_MSG_PARAM, importFinishedMessage);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called once per fresh start with the intent extras, which may be null.
     */
    protected abstract void startImportService(Bundle extras);

    /**
     * Records the message for saving, enables closing, hides the bar and puts the message in place
     * of the progress text.
     */
    protected void onImportFinished(String msg) {
        importFinishedMessage = msg;
        closeButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        progressText.setText(msg);
    }

    /**
     * Back is ignored on purpose, so the screen cannot be left with the back button during or
     * after an import.
     */
    @Override
    public void onBackPressed() {
        //no action
    }
}
