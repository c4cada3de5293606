/*
 * Screen that drives a notes synchronization service and shows its progress. onStart registers a
 * receiver and then starts and binds the service, and the receiver turns each broadcast action
 * into a progress update, a restart with another start option, a dialog, or a result and finish.
 * On binding, the service's last state decides whether to start syncing, wait, ask about the key
 * or finish at once. The licence, first read from the launching intent, goes with every service
 * start and is kept with the progress view across recreation. onStop undoes both the registration
 * and the binding.
 */
package pl.com.jalrovia.sync;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.NoteSyncProgress;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.services.NotesSynchronizationService;
import pl.com.jalrovia.sync.services.SynchronizationServiceState;

public class NotesSyncActivity extends AppCompatActivity {
	
	/**
	 * Action the dialogs broadcast to abandon the sync; the receiver answers it with
	 * RESULT_CANCELED and a cancel message, then stops the service and finishes.
	 */
	public static final String ACTION_REQUEST_CANCELED = "requestCancelled";
	
	/**
	 * Bundle keys for state kept across recreation; PROGRESS_STATE_KEY also names the progress
	 * extra carried by actionProgress broadcasts.
	 */
	private static final String PROGRESS_STATE_KEY = "progressStateKey";
	private static final String LICENCE_STATE_KEY = "licenceStateKey";
	private static final String PROGRESS_VISIBILITY_KEY = "progressVisibilityKey";
	
	/**
	 * Request code that onActivityResult matches; any other code, or a failed pick, ends the
	 * screen as cancelled.
	 */
	private static final Integer FILE_PICKER_REQUEST_CODE = 7337;
	
	/**
	 * Passed to the service as notesLicenceLogin on every start; it comes from the intent's
	 * licence extra, or from saved state after recreation.
	 */
	private String licence;
	
	private TextView statusMsg;
	
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	       //zerowanie flagi
        NoteSettingsPersister.setNotesSyncNeeded(this, false);
		
        setTitle(R.string.notes_sync_title);
        
        setContentView(R.layout.activity_notes_sync);
        
        statusMsg = ((TextView) findViewById(R.id.notes_sync_statusMsg));
       
        progressBar = findViewById(R.id.notes_sync_progressbar);
        // Starts with a spinning bar and the connecting message, since -1 for progress or max
        // selects indeterminate mode; saved state below may then overwrite it.
        updateProgressView(-1, -1, R.string.notes_sync_connecting);
        
        // Cancels any notification shown under the id notes_sync_note_notification_content, so
        // that string resource id serves as the notification id.
        clearNotification();
        
        // After recreation the saved progress, visibility and licence take precedence over the
        // intent; the key check covers a bundle that has no such state.
        if(savedInstanceState != null && savedInstanceState.containsKey(PROGRESS_STATE_KEY)){
        	final NoteSyncProgress progressState = savedInstanceState.getParcelable(PROGRESS_STATE_KEY);
        	updateProgressView(progressState.progress, progressState.max, progressState.messageId);
        	switchProgressViewVisibility(savedInstanceState.getBoolean(PROGRESS_VISIBILITY_KEY));
        	
        	licence = savedInstanceState.getString(LICENCE_STATE_KEY);
        	
        }else{
        	licence = getIntent().getStringExtra("licence");
        }
        
	}
	
	private void clearNotification(){
        final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.notes_sync_note_notification_content);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(LICENCE_STATE_KEY, licence);
		outState.putParcelable(PROGRESS_STATE_KEY, new NoteSyncProgress(progressBar.getProgress(), progressBar.getMax(), statusMsg.getText().toString()));
		outState.putBoolean(PROGRESS_VISIBILITY_KEY, progressBar.getVisibility() == View.VISIBLE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("actionProgress");
        intentFilter.addAction("actionFinished");
        intentFilter.addAction("removeDisabled");
        intentFilter.addAction("actionPublicKeyMismatch");
        intentFilter.addAction("showFilePickerForKey");
        intentFilter.addAction("replaceInconsistent");
        intentFilter.addAction("notesForceRegistration");
        intentFilter.addAction(ACTION_REQUEST_CANCELED);
        // Not exported, so only broadcasts from within the app reach it. It is registered before
        // the service is started, so broadcasts sent right after the start find a receiver.
        ContextCompat.registerReceiver(this, syncReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        
        // Each onStart starts and binds again with SYNCHRONIZE, so returning to the screen
        // reconnects and the bind callback acts on the service's last state.
        startSyncService(SynchronizationStartParam.SYNCHRONIZE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Pairs with onStart: both the receiver registration and the binding made by
		// startSyncService are released here.
		unregisterReceiver(syncReceiver);
		unbindService(mConnection);
	}
	
	private void switchProgressViewVisibility(boolean visible){
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		statusMsg.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Resolves the string resource and defers to the String overload.
	 */
	private void updateProgressView(final int progress, final int max, final Integer messageId){
		updateProgressView(progress, max, getString(messageId));
	}
	
	private void updateProgressView(final int progress, final int max, final String message){
		if(message != null){
			statusMsg.setText(message);
		}
		
		// Either value at -1 means the total is unknown, so the bar spins and its stored max and
		// progress stay as they were.
		if(progress == -1 || max == -1){
			progressBar.setIndeterminate(true);
		}else{
			// Skips the update when both values already match, so a repeated broadcast leaves the
			// bar alone. For example, 3 of 10 received twice changes it only once.
			if(!(progress == progressBar.getProgress() && max == progressBar.getMax())){
				progressBar.setIndeterminate(false);
				progressBar.setMax(max);
				progressBar.setProgress(progress);
			}
		}
	}
	
    /**
     * Maps each action registered in onStart to a reaction. The three restart actions start the
     * service again with their own option and show the progress views that a dialog had hidden.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("actionProgress")){
				final NoteSyncProgress progress = intent.getParcelableExtra(PROGRESS_STATE_KEY);
				updateProgressView(progress.progress, progress.max, progress.messageId);
				
			}else if(intent.getAction().equals("notesForceRegistration")){
				startSyncService(SynchronizationStartParam.FORCE_REGISTRATION);
				switchProgressViewVisibility(true);
				
			}else if(intent.getAction().equals("replaceInconsistent")){
				startSyncService(SynchronizationStartParam.REPLACE_INCONSISTENT);
				switchProgressViewVisibility(true);
				
			}else if(intent.getAction().equals("removeDisabled")){
				startSyncService(SynchronizationStartParam.REMOVE_DISABLED);
				switchProgressViewVisibility(true);
				
			}else if(intent.getAction().equals("showFilePickerForKey")){
				showFilePickerForKey();
				
			}else if (intent.getAction().equals(ACTION_REQUEST_CANCELED)) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("actionFinishResultMessageKey", getString(R.string.notes_sync_cancel));
				NotesSyncActivity.this.setResult(RESULT_CANCELED, resultIntent);
				
				stopService();
				finish();
				
			}else if(intent.getAction().equals("actionFinished")){
				// actionFinished carries its outcome in boolean extras checked in this order, so
				// the first true one wins: key mismatch, notes mismatch, disabled notes, success.
				// With none set it ends as a failure, passing on the message extra.
				if(intent.getBooleanExtra("actionPublicKeyMismatch", false)){
					showKeyMismatchDialog(false);
					
				}else if(intent.getBooleanExtra("actionNotesMismatch", false)){
					showNotesMismatchDialog();
					
				}else if(intent.getBooleanExtra("keyDisabledNotes", false)){
					showDisabledNotesDialog();
					
				}else if(intent.getBooleanExtra("actionFinishResultKey", false)){
					Intent resultIntent = new Intent();
					// newKeypairGenerated is copied only when the service sent it, so the caller
					// can tell absent from false.
					if(intent.hasExtra("newKeypairGenerated")){
						resultIntent.putExtra("newKeypairGenerated", intent.getBooleanExtra("newKeypairGenerated", false));
					}
					
					showPositiveResult(intent.getStringExtra("actionFinishResultMessageKey"), resultIntent);
					
				}else{
					showNegativeResult(intent.getStringExtra("actionFinishResultMessageKey"));
				}
			} 
		}
    };
	
	
	/**
	 * One connection object serves every bind call and the unbind in onStop.
	 */
	private ServiceStateListener mConnection = new ServiceStateListener();
    private class ServiceStateListener implements ServiceConnection{
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// IDLE starts the run, IN_PROGRESS waits for broadcasts, KEY_MISMATCH opens the key
    		// dialog with the import-failed message, and any other status ends the screen
    		// according to its success flag and message.
    		final SynchronizationServiceState lastState = getLastState(service);
    		Log.d(NotesSyncActivity.class.getSimpleName(), lastState.toString());
    		
    		if(lastState.status.equals(SynchronizationServiceState.Status.IDLE)){
    			startSynchronization(service);
    			
    		}else if(lastState.status.equals(SynchronizationServiceState.Status.IN_PROGRESS)){
    			//nothing to do
    		
    		}else if(lastState.status.equals(SynchronizationServiceState.Status.KEY_MISMATCH)){
    			showKeyMismatchDialog(true);
    			
    		}else{
    			if(lastState.success){
    				showPositiveResult(lastState.message, null);
    			
    			}else if(!lastState.success){
    				showNegativeResult(lastState.message);
    			
    			}else{
    				throw new IllegalStateException("Unknown state: " + lastState.status);
    			}
    		}
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		//nothing
    	}
    };
	
	/**
	 * The sync service this screen drives; RecommendationsSyncActivity drives the recommendations one.
	 */
	protected Class<? extends Service> getSyncServiceClass(){
		return NotesSynchronizationService.class;
	}

	/**
	 * The binder is cast to the notes service's local binder, so this and startSynchronization fit
	 * only the service that getSyncServiceClass returns unless overridden together with it.
	 */
	protected SynchronizationServiceState getLastState(IBinder service){
		return ((NotesSynchronizationService.LocalBinder) service).getService().getLastState();
	}

	protected void startSynchronization(IBinder service){
		((NotesSynchronizationService.LocalBinder) service).getService().startSynchronization();
	}

	private void startSyncService(final SynchronizationStartParam option){
		// startService hands the option and licence to the service and keeps it running apart from
		// the binding. The separate bind, made with a plain intent, delivers the binder to
		// onServiceConnected, and BIND_AUTO_CREATE would also create the service.
		final Intent intent = new Intent(this, getSyncServiceClass());
    	intent.putExtra("serviceStartOption", option);
    	intent.putExtra("notesLicenceLogin", licence);
    	startService(intent);
    	
        bindService(new Intent(this, getSyncServiceClass()), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void showDisabledNotesDialog(){
		switchProgressViewVisibility(false);
		
		// Any earlier copy under the tag is removed before a new one is added, so repeated
		// broadcasts leave a single dialog.
		final Fragment prev = getSupportFragmentManager().findFragmentByTag(DisabledNotesDialog.TAG);
		if(prev != null){
			getSupportFragmentManager().beginTransaction().remove(prev).commit();
		}
		
		getSupportFragmentManager().beginTransaction().add(new DisabledNotesDialog(), DisabledNotesDialog.TAG).commit();
	}
	
	private void showNotesMismatchDialog(){
		switchProgressViewVisibility(false);
		
		final Fragment prev = getSupportFragmentManager().findFragmentByTag(NotesMismatchDialog.TAG);
		if(prev != null){
			getSupportFragmentManager().beginTransaction().remove(prev).commit();
		}
		
		getSupportFragmentManager().beginTransaction().add(new NotesMismatchDialog(), NotesMismatchDialog.TAG).commit();
	}
	
	
    /**
     * With showKeyImportMsg set, the dialog shows the key-import-failed text instead of its
     * default message.
     */
    private void showKeyMismatchDialog(final boolean showKeyImportMsg){
		switchProgressViewVisibility(false);
		
		final Fragment prev = getSupportFragmentManager().findFragmentByTag(PublicKeyMismatchDialog.TAG);
		if(prev != null){
			getSupportFragmentManager().beginTransaction().remove(prev).commit();
		}
    	
		final PublicKeyMismatchDialog fragment = new PublicKeyMismatchDialog();
    	if(showKeyImportMsg){
    		Bundle bundle = new Bundle();
    		bundle.putInt(PublicKeyMismatchDialog.MESSAGE_ID_KEY, R.string.notes_sync_key_import_failed);
    		
    		fragment.setArguments(bundle);
    	}
    	
		getSupportFragmentManager().beginTransaction().add(fragment, PublicKeyMismatchDialog.TAG).commit();
	}
	
    /**
     * Shows the message as a toast, sets RESULT_OK with the extras when they are given, stops the
     * service and finishes.
     */
    private void showPositiveResult(final String message, final Intent extras){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        
        if(extras != null){
        	setResult(RESULT_OK, extras);
        }else{
        	setResult(RESULT_OK);
        }
        stopService();
        finish();
   }
    
    /**
     * The failure message is returned to the caller in actionFinishResultMessageKey under
     * RESULT_CANCELED rather than shown.
     */
    private void showNegativeResult(String message){
        Intent intent = new Intent();
		intent.putExtra("actionFinishResultMessageKey", message);
        setResult(RESULT_CANCELED, intent);
        stopService();
        finish();
   }
    
    private void stopService(){
    	// Stops the service started in startSyncService; the binding is released separately in
    	// onStop.
    	stopService(new Intent(this, getSyncServiceClass()));
    }
    
    private void showFilePickerForKey(){
    	// Picking a key file is currently not supported
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a successful pick with a URI imports the key. A good import shows progress and
    	// syncs again, while a failed one reopens the key dialog with the import-failed message.
    	// Any other request or result ends the screen as cancelled.
    	if(requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK && data.getData() != null){
			if(NoteEncryptionHelper.importKeyFile(this, data.getData())){
				switchProgressViewVisibility(true);
				startSyncService(SynchronizationStartParam.SYNCHRONIZE);
			}else{
				showKeyMismatchDialog(true);
			}
    	}else{
			Intent intent = new Intent();
			intent.putExtra("actionFinishResultMessageKey", getString(R.string.notes_sync_cancel));
			setResult(RESULT_CANCELED, intent);
			stopService();
			finish();
    	}
	}

}
