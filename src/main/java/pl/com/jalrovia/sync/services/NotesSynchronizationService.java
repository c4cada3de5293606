/*
 * Runs note synchronisation with a remote server as an Android service. The work is a chain of
 * asynchronous steps: each HTTP reply handler or AsyncTask callback starts the next step. A sync
 * run logs in with the licence and checks that the server's public key matches the stored one,
 * generating and uploading a new key pair when allowed. It then downloads incoming notes, decrypts
 * them into the local database, collects local notes, fetches the recipients' keys, and encrypts
 * and uploads the notes. Two further start options only rewrite rejected notes or purge disabled
 * notes locally, and progress and results go out as broadcasts that bound clients can back up by
 * polling the latest state through the binder.
 */
package pl.com.jalrovia.sync.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.NoteSyncProgress;
import pl.com.jalrovia.sync.commons.NoteSynchronizationHelper;
import pl.com.jalrovia.sync.commons.SynchronizationStartParam;
import pl.com.jalrovia.sync.encryption.EncryptionTaskInput;
import pl.com.jalrovia.sync.encryption.NoteDecryptionTask;
import pl.com.jalrovia.sync.encryption.NoteEncryptionTask;
import pl.com.jalrovia.sync.encryption.NoteEncryptionTaskOutput;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.AddressForestModel;
import pl.com.jalrovia.sync.models.InsertedNotesResponse;
import pl.com.jalrovia.sync.models.LastSyncDate;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;
import pl.com.jalrovia.sync.models.NotesErrorResponseModel;
import pl.com.jalrovia.sync.models.NotesRegistrationModel;
import pl.com.jalrovia.sync.models.ReceivedNotesResponse;
import pl.com.jalrovia.sync.models.RecipientUsers;
import pl.com.jalrovia.sync.models.RecommendationUUIDSAndLastSyncDate;
import pl.com.jalrovia.sync.models.UserPublicKey;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * The service is the listener of its own encryption and decryption tasks, so those tasks call back
 * into the onEncryption and onDecryption methods here. Most instance fields carry per-run data
 * written by one step and read by a later one.
 */
public class NotesSynchronizationService extends Service
        implements NoteEncryptionTask.EncryptionTaskListener, NoteDecryptionTask.DecryptionTaskListener {
    private static final String TAG = NotesSynchronizationService.class.getSimpleName();
    /**
     * A constant switch that affects only responseLogger. The logIfRequired output is governed
     * instead by the detailed-log setting, which is read on every call.
     */
    private static final boolean DEBUGGER = true;

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Milliseconds, so 90 seconds, applied in onCreate as the response, socket and connect timeout
     * of the shared client.
     */
    private static final int TIMEOUT = 90000;
    // progress value used when the progress is indeterminate
    private static final int WAITING = -1;

    /**
     * Static, so one client and its settings are shared by every instance of this service.
     * onCreate reconfigures it and points it at the new instance's cookie store, and onDestroy
     * cancels all of its requests.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Created fresh in onCreate and handed to the client, so cookies set by the login reply are
     * collected here. Every later request rebuilds its Cookie header from this store through
     * prepareCookieHeader.
     */
    private CookieStore cookieStore;
    /**
     * Partial wake lock held from onCreate until onDestroy, so the CPU keeps running while the
     * asynchronous chain waits on the network.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Latest outcome returned by getLastState. It is replaced only through updateLastState while
     * stateSync is held, and starts as IDLE with no result and no message.
     */
    private SynchronizationServiceState state = new SynchronizationServiceState(SynchronizationServiceState.Status.IDLE, false, null);
    private final Object stateSync = new Object();
    /**
     * Login payload taken from the start intent. login sends its UTF-8 bytes as the request body,
     * so it must be non-null for the two sync options.
     */
    private String licence;
    /**
     * Local notes gathered by prepareNotes and read later by startEncryptionTask. The server round
     * trip for recipient keys lies between those two steps, so this field carries the list across
     * it.
     */
    private List<NoteModel> notes = null;
    /**
     * This flag is set to true by FORCE_REGISTRATION and back to false by SYNCHRONIZE. On a key
     * mismatch it decides between generating a new key pair and reporting KEY_MISMATCH.
     */
    private boolean registerNewKey = false;
    /**
     * Set to the helper's result when the download reply contains disabled notes, and cleared by
     * removeDisabledNotes. A positive finish adds it to the broadcast only when it is true.
     */
    private boolean hasDisabledNotes = false;
    /**
     * Reset by startSynchronization and set in generateUserKeyPair before the new public key is
     * posted. A positive finish reports and clears it, so the next run starts at false.
     */
    private boolean newKeyPairGenerated = false;
    /**
     * The server's note update timestamp from the last download reply. Only
     * finishWithPositiveResult persists it, so it becomes the next run's sync point only after a
     * positive finish.
     */
    private Date lastSyncTimestamp = null;
    private final IBinder mBinder = new LocalBinder();


    /**
     * Returns the same LocalBinder for every bind. This lets an in-process client call
     * getLastState, replaceInconsistent or removeDisabled directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called once from onCreate. The lock is kept in the field so releaseWakeLock can release the
     * same instance.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotesSynchronizationServiceWakelockTag");
        wakeLock.acquire();
        Log.d(TAG, "acquireWakeLock");
        logIfRequired("acquireWakeLock","acquireWakeLock");

    }

    /**
     * Called from onDestroy and relies on onCreate having set wakeLock.
     */
    private void releaseWakeLock() {
        Log.d(TAG, "releaseWakeLock");
        logIfRequired("releaseWakeLock","releaseWakeLock");
        wakeLock.release();
    }

    /**
     * Rewrites rejected notes locally without any server call. The state is marked IN_PROGRESS
     * first, so a client polling getLastState sees the work before alterRejectedNotes reports a
     * result.
     */
    public void replaceInconsistent() {

        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.IN_PROGRESS, false, null);
        }

        alterRejectedNotes();
    }

    /**
     * Same pattern as replaceInconsistent, but purges disabled notes instead. No login is done, so
     * neither the cookie store nor the licence is used on this path.
     */
    public void removeDisabled() {

        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.IN_PROGRESS, false, null);
        }

        removeDisabledNotes();
    }

    /**
     * Runs once per service instance, before the first onStartCommand, so the wake lock and the
     * client settings are in place before any request goes out.
     */
    @Override
    public void onCreate() {
        logIfRequired("onCreate", "-===== start of NotesSynchronizationService =====-");
        acquireWakeLock();

        cookieStore = new BasicCookieStore();
        // Follows redirects, relative ones included.
        httpClient.setEnableRedirects(true, true);
        httpClient.setResponseTimeout(TIMEOUT);
        httpClient.setTimeout(TIMEOUT);
        httpClient.setConnectTimeout(TIMEOUT);
        httpClient.setCookieStore(cookieStore);
        // Dumps every persisted setting when detailed logging is on. Together with the matching
        // dump in onDestroy, this brackets the service's lifetime in the log.
        logIfRequired("onCreate", NoteSettingsPersister.getAllValues(this));
    }

    /**
     * Dispatches on the SynchronizationStartParam extra stored under serviceStartOption, which the
     * switch dereferences, so the extra must be present. START_NOT_STICKY means the system does
     * not recreate the service after its process is killed unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start, so each command replaces the licence left by the previous one.
        licence = intent.getStringExtra("notesLicenceLogin");
        logIfRequired("onStartCommand",intent);
        SynchronizationStartParam serviceStartOption = (SynchronizationStartParam) intent.getSerializableExtra("serviceStartOption");

        switch (serviceStartOption) {
            case SYNCHRONIZE: {
                // With the flag cleared, a later key mismatch in the login reply stops the run
                // with KEY_MISMATCH instead of replacing the user's key pair.
                registerNewKey = false;
                startSynchronization();
                break;
            }
            case FORCE_REGISTRATION: {
                // With the flag set, a key mismatch in the login success reply leads to
                // generateUserKeyPair. For example, a device with no stored public key gets null
                // from getPublicKey, which counts as a mismatch, so under this option it registers
                // a new pair.
                registerNewKey = true;
                startSynchronization();
                break;
            }
            case REPLACE_INCONSISTENT: {
                replaceInconsistent();
                break;
            }
            case REMOVE_DISABLED: {
                removeDisabled();
                break;
            }
        }


        return START_NOT_STICKY;
    }

    /**
     * Resets the new-key flag before the chain starts, so a positive finish reports only a pair
     * generated in this run. It then hands off to login, and the rest of the run continues from
     * loginResponseHandler.
     */
    public void startSynchronization() {
        List<NoteModel> notes = new ArrayList<>();
        logIfRequired("startSynchronization","startSynchronization");
        newKeyPairGenerated = false;

        // State is written under stateSync here and in each finishing path, because a bound client
        // may read it through getLastState at any time.
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.IN_PROGRESS, false, null);
        }

        login(licence);
    }

    /**
     * Cancels every request on the static client, interrupting running ones, then releases the
     * wake lock taken in onCreate.
     */
    @Override
    public void onDestroy() {
        httpClient.cancelAllRequests(true);
        releaseWakeLock();
        logIfRequired("onDestroy", NoteSettingsPersister.getAllValues(this));
        logIfRequired("onDestroy","-===== end of NotesSynchronizationService =====-");
        super.onDestroy();
    }

    /**
     * First network step of a sync run: it posts the licence as a UTF-8 body marked as JSON to the
     * login path, with no explicit cookie header. The reply goes to loginResponseHandler, and the
     * client keeps any cookies it receives in cookieStore for the later requests.
     */
    private void login(String licence) {
        logIfRequired("login","login");
        // Both current and total are WAITING, so receivers show indeterminate progress with the
        // connecting message.
        broadcastProgress(WAITING, WAITING, getString(R.string.notes_sync_connecting));
        ByteArrayEntity bae = null;
        try {
            // The Java platform always supports UTF-8, so the catch below only satisfies the
            // checked exception.
            bae = new ByteArrayEntity(licence.getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            logIfRequired("login",e);
            throw new IllegalStateException(e);
        }
        bae.setContentType(CONTENT_TYPE_JSON);
        httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_login), bae, CONTENT_TYPE_JSON, loginResponseHandler);
    }

    /**
     * Generates the pair off the main thread, then in onPostExecute posts the public key to the
     * update-user path. That reply is routed to loginResponseHandler, so it is checked like a
     * login: if the server returns the new key the run goes on to downloadNotes, otherwise it
     * stops with a key mismatch, or generates again when registerNewKey is set.
     */
    private void generateUserKeyPair() {

        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                logIfRequired("generateUserKeyPair","generating user key pair");
                broadcastProgress(WAITING, WAITING, getString(R.string.notes_sync_connecting));
            }

            @Override
            protected String doInBackground(String... params) {
                NoteSynchronizationHelper.generateNewKeyPair(NotesSynchronizationService.this);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    // Set before the upload result is known. finishWithResult reports it only on a
                    // positive finish, and startSynchronization clears it for the next run.
                    newKeyPairGenerated = true;
                    NotesRegistrationModel nrm = new NotesRegistrationModel();
                    // Reads the key from NoteSettingsPersister after doInBackground has returned,
                    // so anything the generation step persisted is visible here.
                    nrm.setPublicKey(getPublicKeyString());
                    final ByteArrayEntity bae = new ByteArrayEntity(new ObjectMapper().writeValueAsString(nrm).getBytes(DEFAULT_CHARSET));
                    bae.setContentType(CONTENT_TYPE_JSON);
                    httpClient.setEnableRedirects(true, true);
                    // Carries the session cookies from the login into the update request.
                    Header[] cookie = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
                    logIfRequired("generateUserKeyPair","trying to login with new keypair");
                    logIfRequired("generateUserKeyPair",nrm);

                    httpClient.post(NotesSynchronizationService.this, getServerAddress() + getString(R.string.note_sync_path_update_user), cookie, bae, CONTENT_TYPE_JSON, loginResponseHandler);
                } catch (UnsupportedEncodingException | URISyntaxException | JsonProcessingException e) {
                    logIfRequired("generateUserKeyPair","UnsupportedEncodingException | URISyntaxException | JsonProcessingException details below");
                    logIfRequired("generateUserKeyPair",e);
                    e.printStackTrace();
                    throw new IllegalStateException(e);
                }
            }
        }.execute();
    }

    /**
     * Hands only the first cookie's name and value to FcmTokenRegistrationService, so the login
     * must have left at least one cookie in the store. The service is started and not awaited, and
     * a URI error is only logged; either way the caller goes on to downloadNotes.
     */
    private void registerFcmToken() {

        try {
            Header[] cookie = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
            Intent iFcmTokenRegistration = new Intent(this, FcmTokenRegistrationService.class);
            iFcmTokenRegistration.putExtra("cookieNameKey", cookie[0].getName());
            iFcmTokenRegistration.putExtra("cookieValueKey", cookie[0].getValue());
            logIfRequired("registerFcmToken",iFcmTokenRegistration);

            startService(iFcmTokenRegistration);
        } catch (URISyntaxException e) {
            logIfRequired("registerFcmToken","URISyntaxException details below");
            logIfRequired("registerFcmToken",e);
            e.printStackTrace();
        }

    }

    /**
     * Posts the recipient address forest as a JSON array to the get-users path. Even an empty list
     * is sent, and queryForUsersResponseHandler decides from the reply whether anything needs
     * encrypting. Checked exceptions go back to prepareNotes, which turns them into a negative
     * finish.
     */
    private void queryForRecipientsKeys(List<AddressForestModel> recipientsForest) throws JsonProcessingException, UnsupportedEncodingException, URISyntaxException {

        logIfRequired("queryForRecipientsKeys","queryForRecipientsKeys for these addresses " + recipientsForest);

        Header[] cookie = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
        StringEntity entity = new StringEntity(new ObjectMapper().writeValueAsString(recipientsForest), DEFAULT_CHARSET);
        entity.setContentType(CONTENT_TYPE_JSON);
        httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_get_users), cookie, entity, CONTENT_TYPE_JSON, queryForUsersResponseHandler);

    }

    /**
     * Upload half of a sync run. It is reached after the download step, either directly or once
     * the decrypted notes are stored, so the notes read here can include downloaded ones. It
     * collects local notes in the background, keeps them in the notes field for
     * startEncryptionTask and asks the server for the recipients' keys.
     */
    private void prepareNotes() {
        new AsyncTask<Void, Void, List<NoteModel>>() {

            // Carries the failure from doInBackground to onPostExecute, because the null returned
            // on failure could otherwise be mistaken for an ordinary result.
            private boolean parseFailed = false;

            @Override
            protected void onPreExecute() {
                logIfRequired("prepareNotes","preparing notes to send");
                broadcastProgress(WAITING, WAITING, getString(R.string.notes_sync_preparing));
            }

            @Override
            protected List<NoteModel> doInBackground(Void... params) {
                try {
                    List<NoteModel> notes;
                    notes = NoteSynchronizationHelper.getNotes(NotesSynchronizationService.this);
                    logIfRequired("prepareNotes","going to send those notes " + notes);
                    return notes;
                } catch (ParseException e) {
                    logIfRequired("prepareNotes","ParseException occurred details below");
                    logIfRequired("prepareNotes",e);
                    // A ParseException is reported as a failed cycle from onPostExecute.
                    parseFailed = true;
                    return null;
                }


            }

            @Override
            protected void onPostExecute(List<NoteModel> notes) {
                if (parseFailed) {
                    finishWithNegativeResult(getString(R.string.notes_sync_failure));
                    return;
                }
                // Stored before the query, so the encryption step started from the users reply
                // works on exactly this list.
                NotesSynchronizationService.this.notes = notes;
                try {
                    List<AddressForestModel> recipientsForest = new ArrayList<>();
                    // A null or empty list leaves the forest empty. The query still goes out, and
                    // a reply naming users or new users of old notes can still start encryption.
                    if (NotesSynchronizationService.this.notes != null && NotesSynchronizationService.this.notes.size() > 0) {
                        recipientsForest.addAll(NoteSynchronizationHelper.prepareNotesRecipients(NotesSynchronizationService.this.notes));
                    }
                    logIfRequired("prepareNotes","recipientsAddressForest " + recipientsForest.toString());

                    queryForRecipientsKeys(recipientsForest);

                } catch (JsonProcessingException | URISyntaxException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    logIfRequired("prepareNotes","JsonProcessingException | URISyntaxException | UnsupportedEncodingException occured, details below");
                    logIfRequired("prepareNotes",e);
                    finishWithNegativeResult(getString(R.string.notes_sync_failure));
                }


            }
        }.execute();
    }

    /**
     * Starts determinate progress at 0 of 100, then runs NoteEncryptionTask with this service as
     * listener, the private key and the detailed-log flag. The task input pairs the notes field
     * with the users and newUsersOfOldNotes lists from the recipients reply.
     */
    private void startEncryptionTask(RecipientUsers responseModel) throws ParseException {
        broadcastProgress(0, 100, getString(R.string.notes_sync_preparing));

        new NoteEncryptionTask(this, NoteSettingsPersister.getPrivateKey(this), NoteSettingsPersister.getDetailedNotesSyncLog(this)).execute(new EncryptionTaskInput(notes, responseModel.getUsers(), responseModel.getNewUsersOfOldNotes()));
    }

    /**
     * Passes the task's percentage through as current with a fixed total of 100. For example, 40
     * percent becomes progress 40/100 with the task's status text.
     */
    @Override
    public void onEncryptionProgress(String status, int percent) {
        broadcastProgress(percent, 100, status);
    }

    @Override
    public void onEncryptionFinished(NoteEncryptionTaskOutput encryptedNotes) {

        if (encryptedNotes == null) {
            logIfRequired("onEncryptionFinished","note encryption failed");
            finishWithNegativeResult(getString(R.string.notes_sync_encryption_failed));
        } else {
            broadcastProgress(WAITING, WAITING, getString(R.string.notes_sync_uploading));
            sendNotes(encryptedNotes);
        }
    }

    /**
     * Serialises the encryption output as the JSON body of the send-notes request and attaches the
     * session cookies; the reply goes to sendResponseHandler. Unlike the reply handlers, a
     * serialisation or URI error here throws IllegalStateException out of the method instead of
     * broadcasting a finish.
     */
    private void sendNotes(NoteEncryptionTaskOutput encryptedNotes) {
        try {
            final ByteArrayEntity bae = new ByteArrayEntity(new ObjectMapper().writeValueAsString(encryptedNotes).getBytes(DEFAULT_CHARSET));
            bae.setContentType(CONTENT_TYPE_JSON);
            Header[] cookie = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
            logIfRequired("sendNotes","trying to send encrypted notes");
            logIfRequired("sendNotes",encryptedNotes);

            httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_send_notes), cookie, bae, CONTENT_TYPE_JSON, sendResponseHandler);
        } catch (UnsupportedEncodingException | URISyntaxException | JsonProcessingException e) {
            e.printStackTrace();
            logIfRequired("sendNotes","UnsupportedEncodingException | URISyntaxException | JsonProcessingException details below");
            logIfRequired("sendNotes",e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces rejected notes in the background and then removes the stored rejected JSON. The
     * JSON is removed whatever the replace returned, and only that boolean decides between the
     * positive and the negative finish.
     */
    private void alterRejectedNotes() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                logIfRequired("alterRejectedNotes","alterRejectedNotes");
                broadcastProgress(WAITING, WAITING, getString(R.string.notes_sync_altering_notes));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean replaceRes = NoteSynchronizationHelper.replaceRejectedNotes(getApplicationContext());
                NoteSynchronizationHelper.removeRejectedJson(getApplicationContext());
                return replaceRes;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    logIfRequired("alterRejectedNotes","alterRejectedNotes success");
                    finishWithPositiveResult(getString(R.string.notes_sync_altering_notes_success));
                } else {
                    logIfRequired("alterRejectedNotes","alterRejectedNotes failed");
                    finishWithNegativeResult(getString(R.string.notes_sync_altering_notes_failed));
                }
            }
        }.execute();
    }

    /**
     * Mirrors alterRejectedNotes for disabled notes. A successful purge records the purge time,
     * which downloadNotes later sends as the last purge date.
     */
    private void removeDisabledNotes() {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                logIfRequired("removeDisabledNotes","removeDisabledNotes");
                // Cleared before the purge, so a later positive finish in this instance does not
                // add keyDisabledNotes regardless of how the purge ends.
                hasDisabledNotes = false;
                broadcastProgress(WAITING, WAITING, getString(R.string.notes_sync_altering_notes));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean replaceRes = NoteSynchronizationHelper.removeDisabledNotes(getApplicationContext());
                NoteSynchronizationHelper.removeDisabledJson(getApplicationContext());
                return replaceRes;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    logIfRequired("removeDisabledNotes","disabled notes deleted");
                    NoteSettingsPersister.setLastNotesPurgeTimeToNow(NotesSynchronizationService.this);
                    finishWithPositiveResult(getString(R.string.notes_sync_altering_notes_success));
                } else {
                    logIfRequired("removeDisabledNotes","disabled notes not deleted");
                    finishWithNegativeResult(getString(R.string.notes_sync_altering_notes_failed));
                }
            }
        }.execute();
    }

    /**
     * Builds the request from three persisted values: the last successful sync timestamp, the last
     * purge time and the UUIDs of recommendations still waiting. The reply goes to
     * downloadResponseHandler, and this method is called only after a login reply with no key
     * mismatch.
     */
    private void downloadNotes() {
        logIfRequired("downloadNotes","downloadNotes");
        broadcastProgress(WAITING, WAITING, getString(R.string.notes_sync_downloading));
        try {

            RecommendationUUIDSAndLastSyncDate recommendations = new RecommendationUUIDSAndLastSyncDate();
            LastSyncDate lastSyncDate = new LastSyncDate();
            lastSyncDate.setLastSyncDate(NoteSynchronizationHelper.getMyRecommendationsLastSyncTimestamp(this));
            lastSyncDate.setLastPurgeDate(NoteSettingsPersister.getNotesLastPurgeTime(this));
            recommendations.setLastSyncDate(lastSyncDate);
            recommendations.setWaitingUUIDS(NoteSynchronizationHelper.getMyWaitingRecommendationsUUIDS(this));
            logIfRequired("downloadNotes",recommendations);
            final ByteArrayEntity bae = new ByteArrayEntity(new ObjectMapper().writeValueAsString(recommendations).getBytes(DEFAULT_CHARSET));
            bae.setContentType(CONTENT_TYPE_JSON);
            Header[] cookie = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
            logIfRequired("downloadNotes","downloadNotes post called");
            httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_get_notes), cookie, bae, CONTENT_TYPE_JSON, downloadResponseHandler);
        } catch (UnsupportedEncodingException | URISyntaxException | JsonProcessingException e) {
            e.printStackTrace();
            logIfRequired("downloadNotes","UnsupportedEncodingException | URISyntaxException | JsonProcessingException details below");
            logIfRequired("downloadNotes",e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs handleRejectedNotes on the notes the server rejected and maps its result to three
     * endings. A non-empty collection of reloaded notes stops the run with NOTES_MISMATCH, an
     * empty one finishes positively and null finishes negatively.
     */
    private void processRejectedNotes(Collection<NoteWithKey> rejectedNotes) {
        new AsyncTask<NoteWithKey, Void, Collection<NoteModel>>() {

            @Override
            protected Collection<NoteModel> doInBackground(NoteWithKey... rejectedNotes) {
                logIfRequired("processRejectedNotes","processRejectedNotes");
                return NoteSynchronizationHelper.handleRejectedNotes(getApplicationContext(), rejectedNotes, NoteSettingsPersister.getDetailedNotesSyncLog(getApplicationContext()));
            }

            @Override
            protected void onPostExecute(Collection<NoteModel> reloadedNotes) {
                if (reloadedNotes != null && reloadedNotes.size() > 0) {
                    logIfRequired("processRejectedNotes","notes mismatch");
                    logIfRequired("processRejectedNotes",reloadedNotes);
                    reportNotesMismatchAndStop();
                } else if (reloadedNotes != null) {
                    finishWithPositiveResult(getString(R.string.notes_sync_success));
                    logIfRequired("processRejectedNotes","notes rejected success");
                } else {
                    finishWithNegativeResult(getString(R.string.notes_sync_failure));
                    logIfRequired("processRejectedNotes","something is wrong ");
                    logIfRequired("processRejectedNotes",reloadedNotes);
                }

            }
        }.execute(rejectedNotes.toArray(new NoteWithKey[rejectedNotes.size()]));
    }

    /**
     * Decrypts the downloaded notes with the stored private key. Progress and the result come back
     * through onDecryptionProgress and onDecryptionFinished on this service.
     */
    private void startDecryptionTask(List<NoteWithKey> receivedNotes) {
        new NoteDecryptionTask(NoteSettingsPersister.getPrivateKey(this), this, NoteSettingsPersister.getDetailedNotesSyncLog(this)).execute(receivedNotes.toArray(new NoteWithKey[receivedNotes.size()]));
    }

    @Override
    public void onDecryptionProgress(String status, int percent) {
        broadcastProgress(percent, 100, status);
    }

    /**
     * A null list marks a failed decryption and ends the run. Otherwise the notes are written to
     * the database in the background, and prepareNotes starts only after that write, which keeps
     * the download before the upload within one run.
     */
    @Override
    public void onDecryptionFinished(List<NoteModel> decryptedNotes) {
        if (decryptedNotes == null) {
            finishWithNegativeResult(getString(R.string.notes_sync_decryption_failed));
            logIfRequired("onDecryptionFinished","decryptedNotes == null");
        } else {
            logIfRequired("onDecryptionFinished","adding decrypted notes to db");
            new AsyncTask<NoteModel, Void, Void>() {

                @Override
                protected Void doInBackground(NoteModel... models) {
                    NoteSynchronizationHelper.addNotesToDb(NotesSynchronizationService.this, models, NoteSettingsPersister.getDetailedNotesSyncLog(NotesSynchronizationService.this));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    logIfRequired("onDecryptionFinished","notes added to db");
                    prepareNotes();
                }
            }.execute(decryptedNotes.toArray(new NoteModel[decryptedNotes.size()]));

        }
    }

    /**
     * Lets a bound client poll the outcome, for example after missing a broadcast. It returns the
     * state object set by the most recent updateLastState call.
     */
    public SynchronizationServiceState getLastState() {
        synchronized (stateSync) {
            return state;
        }
    }

    /**
     * Does no locking itself. Every caller wraps it in synchronized on stateSync, so the write
     * pairs with the read in getLastState.
     */
    private void updateLastState(SynchronizationServiceState.Status status, boolean result, String messageKey) {
        state = new SynchronizationServiceState(status, result, messageKey);
        logIfRequired("updateLastState",state);
    }

    /**
     * Ends a run whose rejected notes were reloaded. The state becomes NOTES_MISMATCH rather than
     * FINISHED, and the actionFinished broadcast carries actionNotesMismatch instead of a result
     * flag or message. lastSyncTimestamp is not persisted on this path.
     */
    private void reportNotesMismatchAndStop() {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.NOTES_MISMATCH, false, null);

            Intent i = new Intent();
            i.setAction("actionFinished");
            i.putExtra("actionNotesMismatch", true);
            logIfRequired("reportNotesMismatchAndStop", i);
            sendBroadcast(i);

        }
    }

    /**
     * Ends a run at the login step when the keys differ and no new key was requested. Receivers
     * tell this ending apart from a normal finish by the actionPublicKeyMismatch extra.
     */
    private void reportKeyMismatchAndStop() {
        synchronized (stateSync) {

            updateLastState(SynchronizationServiceState.Status.KEY_MISMATCH, false, null);
            Intent i = new Intent();
            i.setAction("actionFinished");
            i.putExtra("actionPublicKeyMismatch", true);
            logIfRequired("reportKeyMismatchAndStop",i);
            sendBroadcast(i);

        }
    }

    /**
     * Persists lastSyncTimestamp as the next download's starting point before broadcasting. On the
     * REPLACE_INCONSISTENT and REMOVE_DISABLED paths no download happens, so the value written is
     * whatever an earlier download in this instance set, or null.
     */
    private void finishWithPositiveResult(String messageKey) {
        logIfRequired("finishWithPositiveResult","result message: " + messageKey);
        logIfRequired("finishWithPositiveResult","lastSyncTimestamp: " + lastSyncTimestamp);
        NoteSynchronizationHelper.setMyRecommendationsLastSyncTimestamp(this, lastSyncTimestamp);
        finishWithResult(true, messageKey);
    }

    /**
     * Leaves the stored sync timestamp untouched, so the next run downloads again from the last
     * successful point.
     */
    private void finishWithNegativeResult(String messageKey) {
        logIfRequired("finishWithNegativeResult","result message: " + messageKey);
        finishWithResult(false, messageKey);
    }

    /**
     * Sets FINISHED and broadcasts while holding the lock, so a client that reads getLastState
     * right after the broadcast sees this result. The key-pair and disabled-notes extras are added
     * only on success. For example, a failed run after generating a pair leaves
     * newKeyPairGenerated true until the next startSynchronization clears it.
     */
    private void finishWithResult(boolean result, String messageKey) {
        synchronized (stateSync) {

            updateLastState(SynchronizationServiceState.Status.FINISHED, result, messageKey);

            Intent i = new Intent();
            if (result) {
                i.putExtra("newKeypairGenerated", newKeyPairGenerated);
                // Reset so that a later positive finish in this instance, such as one from
                // removeDisabled, does not report the same pair again.
                newKeyPairGenerated = false;
                if (hasDisabledNotes) {

                    i.putExtra("keyDisabledNotes", hasDisabledNotes);
                }
            }
            i.setAction("actionFinished");
            i.putExtra("actionFinishResultKey", result);
            i.putExtra("actionFinishResultMessageKey", messageKey);
            logIfRequired("finishWithResult", i);
            sendBroadcast(i);

        }
    }

    //=============================================================================================
    // Helper methods
    //=============================================================================================
    private String getServerAddress() {
        // Base address taken from string resources. Every request path is appended to it, and
        // cookie headers are built for the same address.
        return getString(R.string.note_sync_server_address);
    }


    private String getPublicKeyString() {
        return NoteSettingsPersister.getPublicKey(this);
    }

    /**
     * Returns the stored key as raw bytes, or null when the stored string is null or empty.
     * Because of this, the login check compares decoded bytes rather than Base64 text.
     */
    private byte[] getPublicKey() {
        if (StringUtils.isNullOrEmpty(NoteSettingsPersister.getPublicKey(this))) {
            return null;
        }
        return Base64.decode(NoteSettingsPersister.getPublicKey(this), Base64.NO_WRAP);
    }

    /**
     * Sends a NoteSyncProgress under progressStateKey with the action actionProgress. WAITING in
     * both positions marks indeterminate progress, while encryption and decryption send
     * percentages out of 100.
     */
    private void broadcastProgress(int current, int total, String messgae) {
        NoteSyncProgress state = new NoteSyncProgress(current, total, messgae);
        Intent i = new Intent();
        i.setAction("actionProgress");
        i.putExtra("progressStateKey", state);
        sendBroadcast(i);
        logIfRequired("broadcastProgress", i);

    }

    /**
     * Writes the status and the body at warning level whenever DEBUGGER is true, independent of
     * the detailed-log setting. The body is decoded with the platform's default charset.
     */
    private void responseLogger(int statusCode, Header[] headers, byte[] responseBody) {
        if (DEBUGGER) {
            Log.w(TAG, "------=================== BEGIN =======================----------");
            Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
            if (responseBody != null && responseBody.length > 0) {
                Log.w(TAG, "responseBody: " + new String(responseBody));
            }
            Log.w(TAG, "------=================== END =======================----------");
        }
    }


    //=============================================================================================
    // HttpClient response handlers
    //=============================================================================================
    private AsyncHttpResponseHandler downloadResponseHandler = new AsyncHttpResponseHandler() {
        // Handles the reply to the download request. A non-empty 2xx body is parsed as
        // ReceivedNotesResponse, and disabled notes are handled first. The run then goes straight
        // to prepareNotes when no user notes arrived, or through decryption and the database
        // insert when some did.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("downloadResponseHandler - onSuccess response header", statusCode);
            logIfRequired("downloadResponseHandler - onSuccess response header", headers);
            logIfRequired("downloadResponseHandler - onSuccess response header", responseBody);

            // An empty 2xx body ends the run as a download failure rather than being read as
            // "nothing new".
            if (responseBody == null || responseBody.length <= 0) {
                finishWithNegativeResult(getString(R.string.notes_sync_download_failed));
                logIfRequired("downloadResponseHandler - onSuccess response","responseBody == null || responseBody.length <= 0");
                return;
            }
            try {
                ObjectMapper jsonMapper = new ObjectMapper();
                ReceivedNotesResponse receivedNotesResponse = jsonMapper.readValue((new String(responseBody)), ReceivedNotesResponse.class);
                logIfRequired("downloadResponseHandler - onSuccess response",receivedNotesResponse);

                // Kept in memory only until a positive finish writes it, so a later failure makes
                // the next run ask again from the old point.
                lastSyncTimestamp = receivedNotesResponse.getNoteUpdateTimestamp();
                if (receivedNotesResponse.getDisabledNotes() != null && receivedNotesResponse.getDisabledNotes().size() > 0) {
                    logIfRequired("downloadResponseHandler - onSuccess response","received disabled notes");
                    // The helper's boolean becomes hasDisabledNotes. When it reports none left,
                    // the purge time moves to now, just as after a successful removeDisabledNotes.
                    hasDisabledNotes = NoteSynchronizationHelper.handleDisabledNotes(NotesSynchronizationService.this, receivedNotesResponse.getDisabledNotes());
                    if (!hasDisabledNotes) {
                        NoteSettingsPersister.setLastNotesPurgeTimeToNow(NotesSynchronizationService.this);
                        logIfRequired("downloadResponseHandler - onSuccess response","!NotesSynchronizationService.this.hasDisabledNotes");
                        logIfRequired("downloadResponseHandler - onSuccess response","LastNotesPurgeTime set ToNow");
                    }
                }
                // A null list and an empty list are treated alike: no decryption, straight to the
                // upload half.
                if (receivedNotesResponse.getUserNotes() == null || receivedNotesResponse.getUserNotes().size() <= 0) {
                    prepareNotes();
                } else {
                    logIfRequired("downloadResponseHandler - onSuccess response","received " + receivedNotesResponse.getUserNotes().size() + "; starting decryption task");
                    // Copied into a new ArrayList to match the List parameter of
                    // startDecryptionTask.
                    startDecryptionTask(new ArrayList<>(receivedNotesResponse.getUserNotes()));
                }


            } catch (IOException e) {
                e.printStackTrace();
                logIfRequired("downloadResponseHandler - onSuccess response","IOException details below");
                logIfRequired("downloadResponseHandler - onSuccess response",e);
                finishWithNegativeResult(getString(R.string.notes_sync_download_failed));

            }
        }

        // Any transport or HTTP error ends the run. Status 403 selects the forbidden message and
        // every other status selects the download-failed message.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            logIfRequired("downloadResponseHandler - onFailure response header", statusCode);
            logIfRequired("downloadResponseHandler - onFailure response header", headers);
            logIfRequired("downloadResponseHandler - onFailure response header", responseBody);
            logIfRequired("downloadResponseHandler - onFailure response header", error);

            error.printStackTrace();
            finishWithNegativeResult(getString((statusCode == 403) ? R.string.notes_sync_send_recommendatins_forbidden : R.string.notes_sync_download_failed));
        }
    };

    private AsyncHttpResponseHandler sendResponseHandler = new AsyncHttpResponseHandler() {
        // Reads InsertedNotesResponse. Insertion times are written back to the local notes first;
        // rejected notes, if any, then go to processRejectedNotes, which decides the final result,
        // and with none the run finishes positively.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("sendResponseHandler - onSuccess response header", statusCode);
            logIfRequired("sendResponseHandler - onSuccess response header", headers);
            logIfRequired("sendResponseHandler - onSuccess response header", responseBody);
            // An empty body on the upload reply counts as a failed upload.
            if (responseBody == null || responseBody.length <= 0) {
                finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
                return;
            }
            try {
                ObjectMapper jsonMapper = new ObjectMapper();
                InsertedNotesResponse insertedNotesList = jsonMapper.readValue((new String(responseBody)), InsertedNotesResponse.class);

                if (insertedNotesList != null && insertedNotesList.getInsertionTime().size() > 0) {
                    logIfRequired("sendResponseHandler - onSuccess response","setNotesSaveTimeAndResponderName");
                    logIfRequired("sendResponseHandler - onSuccess response",insertedNotesList);
                    NoteSynchronizationHelper.setNotesSaveTimeAndResponderName(NotesSynchronizationService.this, insertedNotesList.getInsertionTime());
                }
                if (insertedNotesList != null && insertedNotesList.getRejectedNotes().size() > 0) {
                    logIfRequired("sendResponseHandler - onSuccess response","proceed with rejected notes");
                    // The run's result is now decided inside processRejectedNotes, so no finish is
                    // sent here.
                    processRejectedNotes(insertedNotesList.getRejectedNotes());
                } else {
                    finishWithPositiveResult(getString(R.string.notes_sync_success));
                    logIfRequired("sendResponseHandler - onSuccess response","notes suynchronized");
                }


            } catch (IOException e) {
                e.printStackTrace();
                logIfRequired("sendResponseHandler - onSuccess response","IOException details below");
                logIfRequired("sendResponseHandler - onSuccess response",e);
                finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
            }


        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            logIfRequired("sendResponseHandler - onFailure response header", statusCode);
            logIfRequired("sendResponseHandler - onFailure response header", headers);
            logIfRequired("sendResponseHandler - onFailure response header", responseBody);
            logIfRequired("sendResponseHandler - onFailure response header", error);

            error.printStackTrace();
            finishWithNegativeResult(getString((statusCode == 403) ? R.string.notes_sync_send_recommendatins_forbidden : R.string.notes_sync_upload_failed));
        }
    };

    private AsyncHttpResponseHandler queryForUsersResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("queryForUsersResponseHandler - onSuccess response header", statusCode);
            logIfRequired("queryForUsersResponseHandler - onSuccess response header", headers);
            logIfRequired("queryForUsersResponseHandler - onSuccess response header", responseBody);
            if (responseBody == null || responseBody.length <= 0) {
                logIfRequired("queryForUsersResponseHandler - onSuccess","responseBody == null || responseBody.length <= 0");
                // Failures at this step use the upload-failed message, since the step belongs to
                // the upload half of the run.
                finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
                return;
            }

            try {
                ObjectMapper jsonMapper = new ObjectMapper();
                RecipientUsers responseModel = jsonMapper.readValue((new String(responseBody)), RecipientUsers.class);
                logIfRequired("queryForUsersResponseHandler - onSuccess", "recipients found " + responseModel);
                if (responseModel != null && responseModel.getUsers().size() + responseModel.getNewUsersOfOldNotes().size() > 0) {
                    logIfRequired("queryForUsersResponseHandler - onSuccess","start encryption of recommendations");
                    startEncryptionTask(responseModel);
                } else {
                    logIfRequired("queryForUsersResponseHandler - onSuccess","positive finish");
                    finishWithPositiveResult(getString(R.string.notes_sync_success));
                }
            } catch (IOException | ParseException  e) {
                e.printStackTrace();
                logIfRequired("queryForUsersResponseHandler - onSuccess","IOException | ParseException occurred details below");
                logIfRequired("queryForUsersResponseHandler - onSuccess",e);
                finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            logIfRequired("queryForUsersResponseHandler - onFailure response header", statusCode);
            logIfRequired("queryForUsersResponseHandler - onFailure response header", headers);
            logIfRequired("queryForUsersResponseHandler - onFailure response header", responseBody);
            logIfRequired("queryForUsersResponseHandler - onFailure response header", error);

            error.printStackTrace();
            finishWithNegativeResult(getString((statusCode == 403) ? R.string.notes_sync_send_recommendatins_forbidden : R.string.notes_sync_upload_failed));
        }
    };

    private AsyncHttpResponseHandler loginResponseHandler = new AsyncHttpResponseHandler() {
        // Handles both the initial login reply and the update-user reply after key generation. A
        // non-empty body is read as UserPublicKey to check the key, the FCM state and the owner
        // id. An empty body skips all of that and leaves keyMismatch false, so the run continues
        // to downloadNotes.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("loginResponseHandler - onSuccess response header", statusCode);
            logIfRequired("loginResponseHandler - onSuccess response header", headers);
            logIfRequired("loginResponseHandler - onSuccess response header", responseBody);
            try {
                boolean keyMismatch = false;
                if (responseBody != null && responseBody.length > 0) {
                    ObjectMapper jsonMapper = new ObjectMapper();
                    UserPublicKey userPublicKey = jsonMapper.readValue((new String(responseBody)), UserPublicKey.class);
                    logIfRequired("loginResponseHandler - onSuccess response",userPublicKey);

                    // Counts as a mismatch unless both keys exist and their decoded bytes are
                    // equal. For example, a stored local key with a null key from the server
                    // counts as a mismatch.
                    if (!(getPublicKey() != null && userPublicKey.getKey() != null && Arrays.equals(getPublicKey(), Base64.decode(userPublicKey.getKey(), Base64.NO_WRAP)))) {
                        keyMismatch = true;
                        logIfRequired("loginResponseHandler - onSuccess response","keyMismatch: getPublicKey() is null? " + (getPublicKey() == null)
                                + "   userPublicKey.getKey() is null? " + (userPublicKey == null || userPublicKey.getKey() == null));
                    }
                    // Only ever clears the stored FCM state here; setting it is left to the
                    // registration path.
                    if (!userPublicKey.isHasFcmToken()) {
                        NoteSettingsPersister.setFcmState(NotesSynchronizationService.this, false);
                        logIfRequired("loginResponseHandler - onSuccess response","no FCM token");
                    }
                    // Owner-id reconciliation runs only when the server sends a positive id, and
                    // touches the database only when a positive local id already exists. For
                    // example, local 5 and server 7 move notes from owner 5 to owner 7 and
                    // remember 5 as the last known owner, and then 7 is stored.
                    if (userPublicKey.getUserId() > 0) {
                        logIfRequired("loginResponseHandler - onSuccess response","server response contains userId: " + userPublicKey.getUserId());
                        if (NoteSettingsPersister.getNotesOwnerID(NotesSynchronizationService.this) > 0) {
                            logIfRequired("loginResponseHandler - onSuccess response","local db contains userId");
                            NotesDatabase notesDb = new NotesDatabase(NotesSynchronizationService.this);

                            notesDb.open();
                            if (NoteSettingsPersister.getNotesOwnerID(NotesSynchronizationService.this) != userPublicKey.getUserId()) {
                                logIfRequired("loginResponseHandler - onSuccess response","servers userId mismatches local db userId;   "
                                                + "local db: " + NoteSettingsPersister.getNotesOwnerID(NotesSynchronizationService.this)
                                                + "   server: " + userPublicKey.getUserId());

                                notesDb.updateNotesOwner(NoteSettingsPersister.getNotesOwnerID(NotesSynchronizationService.this), userPublicKey.getUserId());
                                // Saved before setNotesOwnerID below overwrites the local id, so
                                // the previous owner stays available for a later restore from
                                // backup.
                                NoteSettingsPersister.setLastKnownNotesOwnerID(NotesSynchronizationService.this, NoteSettingsPersister.getNotesOwnerID(NotesSynchronizationService.this));
                            } else {
                                // When both ids are equal, only the restore-from-backup flag
                                // triggers work. updateNotesOwnerWhenHasRole is called with the
                                // current and the last known ids, and the flag is then cleared so
                                // this happens once per restore.
                                if (NoteSettingsPersister.isNotesRestoredFromBackupFlag(NotesSynchronizationService.this)) {
                                    logIfRequired("loginResponseHandler - onSuccess response","some special case when NotesRestoredFromBackup");
                                    notesDb.updateNotesOwnerWhenHasRole(NoteSettingsPersister.getNotesOwnerID(NotesSynchronizationService.this), NoteSettingsPersister.getLastKnownNotesOwnerID(NotesSynchronizationService.this));
                                    NoteSettingsPersister.setNotesRestoredFromBackupFlag(NotesSynchronizationService.this, false);
                                }
                            }
                            notesDb.close();
                        }
                        logIfRequired("loginResponseHandler - onSuccess response","setNotesOwnerID " + userPublicKey.getUserId());

                        NoteSettingsPersister.setNotesOwnerID(NotesSynchronizationService.this, userPublicKey.getUserId());
                    }
                }

                // Three outcomes follow. A mismatch with registration requested generates a new
                // pair; a match proceeds, registering FCM first when needed; and a mismatch
                // without the request stops with KEY_MISMATCH.
                if (keyMismatch && registerNewKey) {
                    logIfRequired("loginResponseHandler - onSuccess response","keyMismatch && registerNewKey proceed with generateUserKeyPair");
                    generateUserKeyPair();
                } else if (!keyMismatch) {
                    if (!NoteSettingsPersister.isFcmRegistered(NotesSynchronizationService.this)) {
                        logIfRequired("loginResponseHandler - onSuccess response","Fcm is not Registered, proceed with registerFcmToken");
                        // Fire-and-forget: downloadNotes below does not wait for the registration
                        // to finish.
                        registerFcmToken();
                    }
                    downloadNotes();
                } else {
                    logIfRequired("loginResponseHandler - onSuccess response","encryption key mismatches, reportKeyMismatchAndStop");
                    reportKeyMismatchAndStop();
                }

            } catch (IOException e) {
                e.printStackTrace();
                logIfRequired("loginResponseHandler - onSuccess response","IOException, details below");
                logIfRequired("loginResponseHandler - onSuccess response",e);
                // A body that cannot be parsed ends the run as a connection failure before any key
                // decision is made.
                finishWithNegativeResult(getString(R.string.notes_sync_connecting_failed));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            logIfRequired("loginResponseHandler - onFailure response header", statusCode);
            logIfRequired("loginResponseHandler - onFailure response header", headers);
            logIfRequired("loginResponseHandler - onFailure response header", responseBody);
            logIfRequired("loginResponseHandler - onFailure response header", error);

            error.printStackTrace();
            if (responseBody == null || responseBody.length <= 0) {
                finishWithNegativeResult(getString((statusCode == 403) ? R.string.notes_sync_send_recommendatins_forbidden : R.string.notes_sync_connecting_failed));
                logIfRequired("loginResponseHandler - onFailure response","responseBody == null || responseBody.length <= 0");
                return;
            }
            try {
                ObjectMapper jsonMapper = new ObjectMapper();
                List<NotesErrorResponseModel> errorResponses = jsonMapper.readValue(new String(responseBody), new TypeReference<List<NotesErrorResponseModel>>() {
                });
                if (errorResponses != null && errorResponses.size() > 0) {
                    // Only the first error is inspected; later entries are ignored.
                    NotesErrorResponseModel notesErrorResponseModel = errorResponses.get(0);
                    if (notesErrorResponseModel.getLogref().equals("No user data")) {
                        // the server has no key for this user, so a new key pair is generated
                        generateUserKeyPair();
                    } else {
                        finishWithNegativeResult(getString((statusCode == 403) ? R.string.notes_sync_send_recommendatins_forbidden : R.string.notes_sync_connecting_failed));
                        logIfRequired("loginResponseHandler - onFailure response","Unexpected errorResponse. Expected \"No user data\", received \"" + notesErrorResponseModel + "\"");
                    }
                } else {
                    finishWithNegativeResult(getString((statusCode == 403) ? R.string.notes_sync_send_recommendatins_forbidden : R.string.notes_sync_connecting_failed));
                    logIfRequired("loginResponseHandler - onFailure response","Received failure on login but errorResponses == null || errorResponses.size() <= 0");
                }

            } catch (IOException e) {
                e.printStackTrace();
                finishWithNegativeResult(getString((statusCode == 403) ? R.string.notes_sync_send_recommendatins_forbidden : R.string.notes_sync_connecting_failed));
                logIfRequired("loginResponseHandler - onFailure response","IOException, details below");
                logIfRequired("loginResponseHandler - onFailure response",e);
            }


        }
    };

    /**
     * Checks the detailed-log setting on every call, so changing it takes effect mid-run. When the
     * setting is on, the value is passed as-is to the shared Xlog instance.
     */
    private void logIfRequired(String methodName,Object toLog){
        if(NoteSettingsPersister.getDetailedNotesSyncLog(this)){
            XlogInitialisator.getInstance().log(methodName,toLog);
        }
    }

    /**
     * Useful only to clients in the same process, since getService returns this service object
     * itself.
     */
    public class LocalBinder extends Binder {
        public NotesSynchronizationService getService() {
            return NotesSynchronizationService.this;
        }
    }

}
