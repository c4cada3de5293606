/*
 * Screen that starts SendToSilpService with the filter, document number and password it was
 * launched with. It then shows the service's progress and closes when a result arrives. The
 * service reports through local broadcasts that SendServiceReceiver handles. That receiver is
 * registered only between onStart and onStop, so only messages that arrive while the screen is
 * started can change the text or finish it. The last progress text survives recreation through the
 * saved state, and a recreated screen closes itself if the service has already stopped.
 */
package pl.com.jalrovia.silp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.jalrovia.R;

public class SendToSilpActivity extends AppCompatActivity {
    /**
     * Extra keys the caller must set. On first creation onCreate reads all three from the
     * launching intent, so getExtras() must not be null then.
     */
    public static String FILTER = "filter";
    public static String DOC_NR = "docNr";
    public static String PASS = "pass";
    private static String PROGRESS_MESSAGE = "progressMessage";
    private TextView progressStateText;
    private SendServiceReceiver sendServiceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notes_to_silp_activity_title);
        setContentView(R.layout.activity_send_to_silp);
        progressStateText = findViewById(R.id.sendToSilpText);
        // Only the first creation starts the service. Starting it again on recreation, such as
        // after rotation, would queue a second send of the same notes.
        if(savedInstanceState == null) {
            Intent sendIntent = new Intent(this, SendToSilpService.class);
            sendIntent.putExtra(SendToSilpService.FILTER, (NotesFilter)getIntent().getExtras().getParcelable(FILTER));
            sendIntent.putExtra(SendToSilpService.DOC_NR, (String)getIntent().getExtras().getString(DOC_NR));
            sendIntent.putExtra(SendToSilpService.PASS, (String)getIntent().getExtras().getString(PASS));
            startService(sendIntent);
        } else {
            progressStateText.setText( savedInstanceState.getString(PROGRESS_MESSAGE) );
            // A result broadcast sent while the screen was stopped found no registered receiver
            // and is lost. So if the service is no longer running, the screen ends instead of
            // waiting with no answer.
            if( !SendToSilpService.isCurrentlyRunning()) {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter responseIntentFilter = new IntentFilter(SendServiceReceiver.PROCESS_RESPONSE);
        responseIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        sendServiceReceiver = new SendServiceReceiver();
        // Registered here and removed in onStop, so updates reach the views only while the screen
        // is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(sendServiceReceiver, responseIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendServiceReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the last progress message so onCreate can show it again after recreation.
        outState.putString(PROGRESS_MESSAGE, progressStateText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    public class SendServiceReceiver extends BroadcastReceiver {
        public static final String PROCESS_RESPONSE = "pl.com.jalrovia.silp.SendToSilpActivity.PROCESS_RESPONSE";
        public static final String PROGRESS = "progress";
        public static final String RESULT = "result";
        public static final String RESULT_MSG = "resultMsg";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A progress extra only updates the text, and it wins if both keys are present. A
            // result sets the activity result and closes the screen. Broadcasts with neither key
            // are ignored.
            if(intent.getExtras() != null && intent.getExtras().containsKey(PROGRESS)) {
                progressStateText.setText(intent.getExtras().getString(PROGRESS));
            } else if(intent.getExtras() != null && intent.getExtras().containsKey(RESULT)) {
                if( intent.getExtras().getBoolean(RESULT) ) {
                    Toast.makeText(SendToSilpActivity.this,
                            intent.getExtras().getString(RESULT_MSG),
                            Toast.LENGTH_LONG).show();
                    // On success the service's message is shown as a toast and no data intent is
                    // returned.
                    SendToSilpActivity.this.setResult(RESULT_OK);

                } else {
                    // Failure also returns RESULT_OK, but with an intent that carries the
                    // service's message under RESULT_MSG.
                    Intent failedIntent = new Intent();
                    failedIntent.putExtra(RESULT_MSG, intent.getExtras().getString(RESULT_MSG));
                    SendToSilpActivity.this.setResult(RESULT_OK, failedIntent);
                }
                finish();
            }
        }
    }
}
