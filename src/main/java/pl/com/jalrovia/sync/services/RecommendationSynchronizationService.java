/*
 * Runs one synchronization pass of shared notes and recommendations against a remote server, as a
 * started and bound Android service. onStartCommand picks the mode. A full sync logs in and checks
 * the server's public key against the local one, registering a new key pair when allowed. It then
 * downloads and decrypts incoming notes, collects local recommendations, fetches the owners' keys,
 * encrypts and uploads, and handles any rejected notes. Each step is an asynchronous HTTP post or
 * background task whose callback starts the next one, and fields such as notes, hasDisabledNotes,
 * lastSyncTimestamp and newKeyPairGenerated carry data between steps. Every path ends in a
 * broadcast: "actionProgress" while running, then "actionFinished" after state is updated under
 * stateSync.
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
import java.util.Set;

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
import pl.com.jalrovia.sync.encryption.NoteDecryptionTask;
import pl.com.jalrovia.sync.encryption.RecommendationEncryptInput;
import pl.com.jalrovia.sync.encryption.RecommendationEncryptionTask;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.EncryptedRecommendationModel;
import pl.com.jalrovia.sync.models.InsertedNotesResponse;
import pl.com.jalrovia.sync.models.LastSyncDate;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.NoteWithKey;
import pl.com.jalrovia.sync.models.NotesErrorResponseModel;
import pl.com.jalrovia.sync.models.NotesRegistrationModel;
import pl.com.jalrovia.sync.models.OwnersResponse;
import pl.com.jalrovia.sync.models.ReceivedNotesResponse;
import pl.com.jalrovia.sync.models.RecommendationKey;
import pl.com.jalrovia.sync.models.RecommendationModel;
import pl.com.jalrovia.sync.models.RecommendationRequestModel;
import pl.com.jalrovia.sync.models.UserPublicKey;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Acts as listener for both the encryption and decryption tasks, so their completion callbacks
 * continue the chain of steps inside this class.
 */
public class RecommendationSynchronizationService extends Service implements RecommendationEncryptionTask.RecommendationEncryptionTaskListener, NoteDecryptionTask.DecryptionTaskListener {

    private static final String TAG = "RecommendationSynchronizationService";

    /**
     * Compile-time flag that only gates the extra Log.d output in the wake lock helpers; it is
     * true, so those calls run in every build.
     */
    private static final boolean DEBUGGER = true;

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Milliseconds, so 90000 gives 90 seconds, applied in onCreate to connect, response and
     * overall timeouts alike.
     */
    private static final int TIMEOUT = 90000;
    /**
     * Static, so one client is shared by every instance of this service; onCreate reconfigures it
     * and installs a fresh cookie store each time the service is created.
     */
    private static AsyncHttpClient httpClient = new AsyncHttpClient();



    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the whole service
     * lifetime rather than per request.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Last reported state, read by bound clients through getLastState; it is replaced, never
     * mutated, and every replacement happens while holding stateSync.
     */
    private SynchronizationServiceState state = new SynchronizationServiceState(SynchronizationServiceState.Status.IDLE, false, null);
    /**
     * Set from the start option; when login finds a key mismatch, true leads to registerUser and
     * false leads to reportKeyMismatchAndStop.
     */
    private boolean registerNewKey = false;
    /**
     * True once the server reported disabled notes and the helper handled them; it adds
     * "keyDisabledNotes" to a positive finish broadcast and lets an owners query with no owners
     * still end positively. removeDisabledNotes resets it.
     */
    private boolean hasDisabledNotes = false;
    /**
     * Filled from the download response and written to settings by finishWithPositiveResult;
     * passes that never download (replace or remove modes) persist whatever this instance last
     * held, null if nothing was downloaded yet.
     */
    private Date lastSyncTimestamp = null;
    /**
     * Lock object guarding state replacement and the finish broadcasts, so a client calling
     * getLastState never sees a half-finished update.
     */
    private final Object stateSync = new Object();

    private final IBinder mBinder = new LocalBinder();
    /**
     * Local recommendations gathered by prepareRecommendations and held until the owners' keys
     * arrive, when startEncryptionTask pairs them with those keys.
     */
    private List<RecommendationModel> notes;
    /**
     * Set after registerUser generates keys, reported as "newKeypairGenerated" in the next
     * positive finish and then cleared; startSynchronization also clears it at the start of each
     * pass.
     */
    private boolean newKeyPairGenerated = false;
    /**
     * Receives the session cookies from the login response; later calls build their Cookie headers
     * from it through prepareCookieHeader.
     */
    private CookieStore cookieStore;
    /**
     * Raw login JSON taken from the "notesLicenceLogin" extra and posted unchanged as the login
     * body.
     */
    private String licence;
    /**
     * Handles the notes-for-me download; on success it records the server timestamp, processes
     * disabled notes, then either decrypts received notes or moves straight to preparing the
     * upload.
     */
    private AsyncHttpResponseHandler downloadResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("downloadResponseHandler - onSuccess response header", statusCode);
            logIfRequired("downloadResponseHandler - onSuccess response header", headers);
            logIfRequired("downloadResponseHandler - onSuccess response header", responseBody);
            // A missing or empty body counts as a failed download, even though the status was
            // successful.
            if (responseBody != null && responseBody.length > 0) {

                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // The body bytes become a String using the platform default charset before
                    // Jackson parses them.
                    ReceivedNotesResponse response = mapper.readValue(new String(responseBody), ReceivedNotesResponse.class);
                    logIfRequired("downloadResponseHandler - onSuccess response", response);
                    // Kept only in memory here; it reaches settings only if the pass later ends
                    // through finishWithPositiveResult.
                    lastSyncTimestamp = response.getNoteUpdateTimestamp();
                    if (response.getDisabledNotes() != null && response.getDisabledNotes().size() > 0) {
                        logIfRequired("downloadResponseHandler - onSuccess response", "received disabled notes");
                        // The helper returns whether anything was actually disabled; when it was,
                        // the purge time moves to now, and downloadRecommendations sends that
                        // purge time as lastPurgeDate on the next request.
                        hasDisabledNotes = NoteSynchronizationHelper.handleDisabledNotes(RecommendationSynchronizationService.this, response.getDisabledNotes());
                        if (hasDisabledNotes) {
                            logIfRequired("downloadResponseHandler - onSuccess response", "hasDisabledNotes");
                            NoteSettingsPersister.setLastRecommendationsPurgeTimeToNow(RecommendationSynchronizationService.this);
                        }
                    }

                    // Both branches lead to prepareRecommendations: the decryption path reaches it
                    // through onDecryptionFinished after storing the notes, so an upload attempt
                    // always follows a successful download.
                    if (response.getUserNotes() != null && response.getUserNotes().size() > 0) {
                        logIfRequired("downloadResponseHandler - onSuccess response", "received " + response.getUserNotes().size() + "; starting decryption task");
                        // Copied into a new list so it can be turned into the array that the
                        // decryption task's execute takes.
                        List<NoteWithKey> notesWithKey = new ArrayList<>(response.getUserNotes());
                        startDecryptionTask(notesWithKey);
                    } else {
                        logIfRequired("downloadResponseHandler - onSuccess response", "received nothing; preparing my response");
                        prepareRecommendations();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    logIfRequired("downloadResponseHandler - onSuccess response", "IOException details below");
                    logIfRequired("downloadResponseHandler - onSuccess response", e);
                    finishWithNegativeResult(getString(R.string.notes_sync_download_failed));
                }
            } else {
                // The failure is broadcast before the log line, so the log entry follows the
                // finish broadcast.
                finishWithNegativeResult(getString(R.string.notes_sync_download_failed));
                logIfRequired("downloadResponseHandler - onSuccess response", "responseBody == null || responseBody.length <= 0");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            logIfRequired("downloadResponseHandler - onFailure response header", statusCode);
            logIfRequired("downloadResponseHandler - onFailure response header", headers);
            logIfRequired("downloadResponseHandler - onFailure response header", responseBody);
            logIfRequired("downloadResponseHandler - onFailure response header", error);
            error.printStackTrace();
            // Status 403 selects the forbidden message; any other failure status, including 0 for
            // no connection, selects the generic download failure.
            finishWithNegativeResult(getString(statusCode == 403 ? R.string.notes_sync_reply_recommendations_forbidden : R.string.notes_sync_download_failed));
        }
    };

    /**
     * Handles the upload of encrypted recommendations; it stores insertion times and either
     * finishes with success or hands rejected notes to processRejectedNotes.
     */
    private AsyncHttpResponseHandler sendResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("sendResponseHandler - onSuccess response header", statusCode);
            logIfRequired("sendResponseHandler - onSuccess response header", headers);
            logIfRequired("sendResponseHandler - onSuccess response header", responseBody);
            // An empty success body ends the pass as an upload failure.
            if (responseBody != null && responseBody.length > 0) {

                try {
                    ObjectMapper mapper = new ObjectMapper();
                    InsertedNotesResponse response = mapper.readValue(new String(responseBody), InsertedNotesResponse.class);
                    logIfRequired("sendResponseHandler - onSuccess response", response);
                    // Insertion times are stored locally through the helper whenever the server
                    // returned any, whether or not some notes were also rejected.
                    if (response != null && response.getInsertionTime().size() > 0) {
                        logIfRequired("sendResponseHandler - onSuccess response", "setNotesSyncTime");
                        logIfRequired("sendResponseHandler - onSuccess response", response);
                        NoteSynchronizationHelper.setNotesSyncTime(RecommendationSynchronizationService.this, response.getInsertionTime());
                    }
                    // A non-empty rejected list hands the final outcome to processRejectedNotes;
                    // otherwise the pass ends here as a success.
                    if (response != null && response.getRejectedNotes().size() > 0) {
                        logIfRequired("sendResponseHandler - onSuccess response", "proceed with rejected notes");
                        processRejectedNotes(response.getRejectedNotes());
                    } else {
                        finishWithPositiveResult(getString(R.string.notes_sync_success));
                        logIfRequired("sendResponseHandler - onSuccess response", "notes suynchronized");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    logIfRequired("sendResponseHandler - onSuccess response", "IOException details below");
                    logIfRequired("sendResponseHandler - onSuccess response", e);
                    // A body that fails to parse is reported as an upload failure, the same as an
                    // empty one.
                    finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
                }
            } else {
                finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            error.printStackTrace();
            logIfRequired("sendResponseHandler - onFailure response header", statusCode);
            logIfRequired("sendResponseHandler - onFailure response header", headers);
            logIfRequired("sendResponseHandler - onFailure response header", responseBody);
            logIfRequired("sendResponseHandler - onFailure response header", error);
            // Same status mapping as the download handler: 403 gives the forbidden message,
            // anything else the upload failure.
            finishWithNegativeResult(getString(statusCode == 403 ? R.string.notes_sync_reply_recommendations_forbidden : R.string.notes_sync_upload_failed));
        }
    };

    /**
     * Handles the reply to the owners' key query: it processes disabled recommendations, then
     * starts encryption with the returned owner keys or finishes.
     */
    private AsyncHttpResponseHandler queryForOwnersResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("queryForOwnersResponseHandler - onSuccess response header", statusCode);
            logIfRequired("queryForOwnersResponseHandler - onSuccess response header", headers);
            logIfRequired("queryForOwnersResponseHandler - onSuccess response header", responseBody);
            if (responseBody != null && responseBody.length > 0) {

                try {
                    ObjectMapper mapper = new ObjectMapper();
                    OwnersResponse ownersResponse = mapper.readValue(new String(responseBody), OwnersResponse.class);
                    logIfRequired("queryForOwnersResponseHandler - onSuccess", "ownersResponse found " + ownersResponse);
                    // Same disabled-notes handling as the download handler, so hasDisabledNotes
                    // can become true at either step.
                    if (ownersResponse.getDisabledRecommendation() != null && ownersResponse.getDisabledRecommendation().size() > 0) {
                        hasDisabledNotes = NoteSynchronizationHelper.handleDisabledNotes(RecommendationSynchronizationService.this, ownersResponse.getDisabledRecommendation());
                        if (hasDisabledNotes) {
                            logIfRequired("queryForOwnersResponseHandler - onSuccess", "hasDisabledNotes");
                            NoteSettingsPersister.setLastRecommendationsPurgeTimeToNow(RecommendationSynchronizationService.this);
                        }
                    }
                    // With owner keys present, the list goes to the encryption task through an
                    // unchecked cast to List<RecommendationKey>. With no owners, the pass succeeds
                    // only if disabled notes were handled, and otherwise ends as an upload
                    // failure.
                    if (ownersResponse != null && ownersResponse.getNoteOwners() != null && ownersResponse.getNoteOwners().size() > 0) {
                        startEncryptionTask((List) ownersResponse.getNoteOwners());
                    } else if (hasDisabledNotes) {
                        finishWithPositiveResult(getString(R.string.notes_sync_success));
                    } else {
                        finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
                    }
                } catch (IOException | ParseException e) {
                    e.printStackTrace();
                    logIfRequired("queryForOwnersResponseHandler - onSuccess", "ParseException details below");
                    logIfRequired("queryForOwnersResponseHandler - onSuccess", e);
                    finishWithNegativeResult(e.getLocalizedMessage());
                }
            } else {
                finishWithNegativeResult(getString(R.string.notes_sync_upload_failed));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            logIfRequired("queryForOwnersResponseHandler - onFailure response header", statusCode);
            logIfRequired("queryForOwnersResponseHandler - onFailure response header", headers);
            logIfRequired("queryForOwnersResponseHandler - onFailure response header", responseBody);
            logIfRequired("queryForOwnersResponseHandler - onFailure response header", error);
            error.printStackTrace();
            finishWithNegativeResult(getString(statusCode == 403 ? R.string.notes_sync_reply_recommendations_forbidden : R.string.notes_sync_upload_failed));
        }
    };


    /**
     * Serves both the login post and the registration post in registerUser, so after registering,
     * the same key comparison runs again against the newly stored public key and, on a match,
     * continues to download.
     */
    private AsyncHttpResponseHandler loginResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            logIfRequired("loginResponseHandler - onSuccess response header", statusCode);
            logIfRequired("loginResponseHandler - onSuccess response header", headers);
            logIfRequired("loginResponseHandler - onSuccess response header", responseBody);
            // Stays false when the body is empty, so an empty successful login skips the key check
            // and goes on to download.
            boolean keyMismatch = false;
            try {
                if (responseBody != null && responseBody.length > 0) {
                    ObjectMapper mapper = new ObjectMapper();
                    UserPublicKey response = mapper.readValue(new String(responseBody), UserPublicKey.class);
                    logIfRequired("loginResponseHandler - onSuccess response", response);
                    // Mismatch when no local key is stored, or when the decoded server key bytes
                    // differ; for example an empty stored key makes getPublicKey return null, so
                    // keyMismatch is true.
                    keyMismatch = !(getPublicKey() != null && Arrays.equals(getPublicKey(), Base64.decode(response.getKey(), Base64.NO_WRAP)));
                    if (keyMismatch) {
                        logIfRequired("loginResponseHandler - onSuccess response", "keyMismatch");
                    }
                    // The server reports no FCM token for this user, so the local FCM state is
                    // cleared.
                    if (!response.isHasFcmToken()) {
                        NoteSettingsPersister.setFcmState(RecommendationSynchronizationService.this, false);
                        logIfRequired("loginResponseHandler - onSuccess response", "no FCM token");
                    }


                    // Only a positive server user id triggers owner reconciliation; the local id
                    // is checked first, and only a positive local id touches the database.
                    if (response.getUserId() > 0) {
                        logIfRequired("loginResponseHandler - onSuccess response", "server response contains userId: " + response.getUserId());
                        if (NoteSettingsPersister.getNotesOwnerID(RecommendationSynchronizationService.this) > 0) {
                            logIfRequired("loginResponseHandler - onSuccess response", "local db contains userId");
                            NotesDatabase notesDatabase = new NotesDatabase(RecommendationSynchronizationService.this);
                            notesDatabase.open();

                            // Different ids: rows owned by the old local id are reassigned to the
                            // server id, and the old id is saved as the last known owner.
                            if (NoteSettingsPersister.getNotesOwnerID(RecommendationSynchronizationService.this) != response.getUserId()) {
                                logIfRequired("loginResponseHandler - onSuccess response", "servers userId mismatches local db userId;   local db: " + NoteSettingsPersister.getNotesOwnerID(RecommendationSynchronizationService.this) + "   server: " + response.getUserId());
                                notesDatabase.updateNotesOwner(NoteSettingsPersister.getNotesOwnerID(RecommendationSynchronizationService.this), response.getUserId());
                                NoteSettingsPersister.setLastKnownNotesOwnerID(RecommendationSynchronizationService.this, NoteSettingsPersister.getNotesOwnerID(RecommendationSynchronizationService.this));
                            } else if (NoteSettingsPersister.isNotesRestoredFromBackupFlag(RecommendationSynchronizationService.this)) {
                                logIfRequired("loginResponseHandler - onSuccess response", "some special case when NotesRestoredFromBackupFlag");
                                notesDatabase.updateNotesOwnerWhenHasRole(NoteSettingsPersister.getNotesOwnerID(RecommendationSynchronizationService.this), NoteSettingsPersister.getLastKnownNotesOwnerID(RecommendationSynchronizationService.this));
                                NoteSettingsPersister.setNotesRestoredFromBackupFlag(RecommendationSynchronizationService.this, false);
                            }

                            notesDatabase.close();
                        }
                        logIfRequired("loginResponseHandler - onSuccess response", "setNotesOwnerID " + response.getUserId());
                        // The server id always becomes the local owner id, including when the ids
                        // already matched.
                        NoteSettingsPersister.setNotesOwnerID(RecommendationSynchronizationService.this, response.getUserId());
                    }
                }

                // Three outcomes: a mismatch with registration allowed registers a new key, a
                // matching key proceeds to download, and a mismatch without registration stops
                // with a key-mismatch report.
                if (keyMismatch && registerNewKey) {
                    logIfRequired("loginResponseHandler - onSuccess response", "keyMismatch && registerNewKey proceed with registerUser");
                    registerUser();
                } else if (!keyMismatch) {
                    if (!NoteSettingsPersister.isFcmRegistered(RecommendationSynchronizationService.this)) {
                        logIfRequired("loginResponseHandler - onSuccess response", "Fcm is not Registered, proceed with registerFcmToken");
                        // FCM registration is handed to a separate service and the download starts
                        // without waiting for it.
                        registerFcmToken();
                    }
                    downloadRecommendations();
                } else {
                    logIfRequired("loginResponseHandler - onSuccess response", "encryption key mismatches, reportKeyMismatchAndStop");
                    reportKeyMismatchAndStop();
                }
            } catch (IOException e) {
                e.printStackTrace();
                logIfRequired("loginResponseHandler - onSuccess response", "IOException, details below");
                logIfRequired("loginResponseHandler - onSuccess response", e);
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
            // A failure body is parsed as a list of error models, and only the first entry is
            // examined.
            if (responseBody != null && responseBody.length > 0) {

                try {
                    ObjectMapper mapper = new ObjectMapper();
                    List<NotesErrorResponseModel> errorResponses = mapper.readValue(new String(responseBody), new TypeReference<List<NotesErrorResponseModel>>() {
                    });
                    if (errorResponses != null && errorResponses.size() > 0) {
                        NotesErrorResponseModel errorResponse = errorResponses.get(0);
                        // "No user data" means the server has no account for this login, so
                        // registration runs here even when registerNewKey is false.
                        if (errorResponse.getLogref().equals("No user data")) {
                            registerUser();
                        } else {
                            // Any other logref ends the pass, with 403 selecting the forbidden
                            // message and other statuses the connecting failure.
                            finishWithNegativeResult(getString(statusCode == 403 ? R.string.notes_sync_reply_recommendations_forbidden : R.string.notes_sync_connecting_failed));
                            logIfRequired("loginResponseHandler - onFailure response", "Unexpected errorResponse. Expected \"No user data\", received \"" + errorResponse + "\"");
                        }
                    } else {
                        logIfRequired("loginResponseHandler - onFailure response", "Received failure on login but errorResponses == null || errorResponses.size() <= 0");
                        finishWithNegativeResult(getString(statusCode == 403 ? R.string.notes_sync_reply_recommendations_forbidden : R.string.notes_sync_connecting_failed));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    logIfRequired("loginResponseHandler - onFailure response", "IOException, details below");
                    logIfRequired("loginResponseHandler - onFailure response", e);
                    finishWithNegativeResult(getString(statusCode == 403 ? R.string.notes_sync_reply_recommendations_forbidden : R.string.notes_sync_connecting_failed));
                }
            } else {
                finishWithNegativeResult(getString(statusCode == 403 ? R.string.notes_sync_reply_recommendations_forbidden : R.string.notes_sync_connecting_failed));
                logIfRequired("loginResponseHandler - onFailure response", "responseBody == null || responseBody.length <= 0");
            }
        }

    };

    @Override
    public void onRecommendationEncryptionProgress(String message, int progressPercentage) {
        // Task progress is reported against a fixed maximum of 100, unlike the -1/-1 step messages
        // elsewhere.
        broadcastProgress(progressPercentage, 100, message);
    }

    @Override
    public void onRecommendationEncryptionFinished(List<EncryptedRecommendationModel> encryptedNotes) {
        // The encryption task signals failure with a null list; a non-null list, even an empty
        // one, is uploaded.
        if (encryptedNotes == null) {
            logIfRequired("onRecommendationEncryptionFinished", "note encryption failed");
            finishWithNegativeResult(getString(R.string.notes_sync_encryption_failed));
        } else {
            uploadRecommendations(encryptedNotes);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, which hands out this service instance.
        return mBinder;
    }


    /**
     * Takes a partial wake lock with no timeout, so it is held until releaseWakeLock runs in
     * onDestroy.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "Wakelock" + "Tag");
        wakeLock.acquire();
        if (DEBUGGER) {
            Log.d(TAG, "acquireWakeLock");
            logIfRequired("acquireWakeLock", "acquireWakeLock");
        }

    }

    private void releaseWakeLock() {
        if (DEBUGGER) {
            Log.d(TAG, "releaseWakeLock");
            logIfRequired("releaseWakeLock", "releaseWakeLock");
        }
        wakeLock.release();
    }

    /**
     * Marks the state IN_PROGRESS under the lock before login starts, so a bound client polling
     * getLastState sees the new pass before any network work begins.
     */
    public void startSynchronization() {
        newKeyPairGenerated = false;
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.IN_PROGRESS, false, null);
        }
        login(licence);
    }

    /**
     * Local-only mode: it replaces previously rejected notes in the database and makes no server
     * calls.
     */
    public void replaceInconsistent() {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.IN_PROGRESS, false, null);
        }
        alterRejectedNotes();
    }

    /**
     * Configures the shared client for this instance each time the service is created: redirects,
     * a 90-second timeout and a fresh cookie store. It also deletes any stored rejected-notes JSON
     * through the helper.
     */
    @Override
    public void onCreate() {
        logIfRequired("onCreate", "-===== start of RecommendationSynchronizationService =====-");
        acquireWakeLock();
        cookieStore = new BasicCookieStore();
        // Enables following redirects, including relative ones, on the shared client.
        httpClient.setEnableRedirects(true, true);
        httpClient.setResponseTimeout(TIMEOUT);
        httpClient.setTimeout(TIMEOUT);
        httpClient.setConnectTimeout(TIMEOUT);
        httpClient.setCookieStore(cookieStore);
        NoteSynchronizationHelper.removeRejectedJson(getApplicationContext());
        logIfRequired("onCreate", NoteSettingsPersister.getAllValues(this));

    }

    /**
     * Cancels pending requests on the shared client with interruption allowed, then releases the
     * wake lock taken in onCreate.
     */
    @Override
    public void onDestroy() {
        httpClient.cancelAllRequests(true);
        releaseWakeLock();
        logIfRequired("onDestroy", NoteSettingsPersister.getAllValues(this));
        logIfRequired("onDestroy", "-===== end of RecommendationSynchronizationService =====-");
        super.onDestroy();

    }

    private String getServerAddress() {
        return getString(R.string.note_sync_server_address);
    }

    /**
     * The licence is replaced on every start command. The "serviceStartOption" extra picks the
     * mode, and FORCE_REGISTRATION and SYNCHRONIZE differ only in registerNewKey. START_NOT_STICKY
     * means the system does not recreate the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        licence = intent.getStringExtra("notesLicenceLogin");
        logIfRequired("onStartCommand", intent);
        SynchronizationStartParam startOption = (SynchronizationStartParam) intent.getSerializableExtra("serviceStartOption");
        switch (startOption) {
            case FORCE_REGISTRATION:
                registerNewKey = true;
                startSynchronization();
                break;
            case SYNCHRONIZE:
                registerNewKey = false;
                startSynchronization();
                break;
            case REPLACE_INCONSISTENT:
                replaceInconsistent();
                break;
            case REMOVE_DISABLED:
                removeDisabled();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Local-only mode: marks the pass as in progress, then deletes disabled notes from the
     * database.
     */
    public void removeDisabled() {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.IN_PROGRESS, false, null);
        }
        removeDisabledNotes();
    }

    /**
     * First network step: it posts the licence JSON with no Cookie header, so the session cookies
     * from this response fill cookieStore for every later call.
     */
    private void login(String loginJson) {
        logIfRequired("login", "login");
        broadcastProgress(-1, -1, getString(R.string.notes_sync_connecting));
        ByteArrayEntity entity;
        try {
            // UTF-8 is always available on Java, so the checked exception is only rethrown as
            // IllegalStateException.
            entity = new ByteArrayEntity(loginJson.getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            logIfRequired("login", e);
            throw new IllegalStateException(e);
        }
        logIfRequired("login", loginJson);
        entity.setContentType(CONTENT_TYPE_JSON);
        httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_login), entity, CONTENT_TYPE_JSON, loginResponseHandler);
    }

    /**
     * Generates a new key pair on a background thread, then posts the new public key to the
     * update-user path with the session cookie. The reply goes to loginResponseHandler, which
     * repeats the key comparison.
     */
    private void registerUser() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                logIfRequired("registerUser", "registerUser");
                broadcastProgress(-1, -1, getString(R.string.notes_sync_connecting));
            }

            @Override
            protected String doInBackground(String... params) {

                NoteSynchronizationHelper.generateNewKeyPair(RecommendationSynchronizationService.this);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Set before the post so that, if the pass later succeeds, the finish broadcast
                // tells receivers a new key pair exists.
                newKeyPairGenerated = true;
                try {
                    NotesRegistrationModel registerUserModel = new NotesRegistrationModel();
                    registerUserModel.setPublicKey(getPublicKeyString());
                    logIfRequired("registerUser", registerUserModel);
                    ObjectMapper mapper = new ObjectMapper();
                    ByteArrayEntity entity = new ByteArrayEntity(mapper.writeValueAsString(registerUserModel).getBytes(DEFAULT_CHARSET));
                    entity.setContentType(CONTENT_TYPE_JSON);
                    httpClient.setEnableRedirects(true, true);
                    Header[] headers = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
                    logIfRequired("registerUser", "trying to register user");
                    httpClient.post(RecommendationSynchronizationService.this, getServerAddress() + getString(R.string.note_sync_path_update_user), headers, entity, CONTENT_TYPE_JSON, loginResponseHandler);
                } catch (UnsupportedEncodingException | URISyntaxException | JsonProcessingException e) {
                    e.printStackTrace();
                    logIfRequired("registerUser", "UnsupportedEncodingException | URISyntaxException | JsonProcessingException details below");
                    logIfRequired("registerUser", e);
                    // Thrown from onPostExecute on the main thread, so no finish broadcast is sent
                    // for this case.
                    throw new IllegalStateException(e);
                }
            }
        }.execute();
    }

    /**
     * Reads local recommendations on a background thread and, on the main thread, either queries
     * their owners' keys or finishes successfully when there is nothing to send.
     */
    private void prepareRecommendations() {
        logIfRequired("prepareRecommendations", "preparing recommendations");
        new AsyncTask<Void, Void, List<RecommendationModel>>() {

            // Separates a parse failure from a null result: a null list without a parse failure
            // takes the "nothing to sync" path and ends as a success.
            private boolean parseFailed = false;

            @Override
            protected List<RecommendationModel> doInBackground(Void... params) {
                List<RecommendationModel> result;
                try {
                    result = NoteSynchronizationHelper.getRecommendations(getApplicationContext());
                    logIfRequired("prepareRecommendations", "prepared recommendations " + result);
                } catch (ParseException e) {
                    logIfRequired("prepareRecommendations", "ParseException details below");
                    logIfRequired("prepareRecommendations", e);
                    // A ParseException is reported as a failed pass from onPostExecute.
                    parseFailed = true;
                    return null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<RecommendationModel> recommendations) {
                if (parseFailed) {
                    finishWithNegativeResult(getString(R.string.notes_sync_failure));
                    return;
                }
                // Stored before the size check, so startEncryptionTask later encrypts exactly this
                // list.
                notes = recommendations;
                if (recommendations != null && recommendations.size() != 0) {
                    logIfRequired("prepareRecommendations", "preparing to send");
                    broadcastProgress(-1, -1, getString(R.string.notes_sync_preparing));
                    try {
                        // The helper derives the owner request from the recommendations as a Set,
                        // so repeated owners collapse into one entry.
                        queryForOwnersKeys(NoteSynchronizationHelper.prepareRecommendationOwners(recommendations));
                    } catch (JsonProcessingException | URISyntaxException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                        logIfRequired("prepareRecommendations", "JsonProcessingException | URISyntaxException | UnsupportedEncodingException  details below");
                        logIfRequired("prepareRecommendations", e);
                        finishWithNegativeResult(getString(R.string.notes_sync_failure));
                    }
                } else {
                    logIfRequired("prepareRecommendations", "nothing to sync");
                    finishWithPositiveResult(getString(R.string.notes_sync_success));
                }
            }
        }.execute();
    }

    /**
     * Posts the owner request with the session cookie; the reply goes to
     * queryForOwnersResponseHandler. Unlike the other posts, the body is a StringEntity built with
     * that class's default charset rather than explicit UTF-8 bytes.
     */
    private void queryForOwnersKeys(Set<RecommendationRequestModel> ownersRequest) throws JsonProcessingException, UnsupportedEncodingException, URISyntaxException {

        logIfRequired("queryForOwnersKeys", "queryForOwnersKeys for these recommendations " + (ownersRequest == null ? "null" : new ArrayList(ownersRequest).toString()));
        Header[] headers = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
        ObjectMapper mapper = new ObjectMapper();
        StringEntity entity = new StringEntity(mapper.writeValueAsString(ownersRequest));
        entity.setContentType(CONTENT_TYPE_JSON);
        httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_get_owners), headers, entity, CONTENT_TYPE_JSON, queryForOwnersResponseHandler);
    }


    /**
     * Passes the first cookie header's name and value to FcmTokenRegistrationService. A
     * URISyntaxException is only logged, and the sync pass carries on either way.
     */
    private void registerFcmToken() {
        try {
            Header[] headers = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
            Intent intent = new Intent(RecommendationSynchronizationService.this, FcmTokenRegistrationService.class);
            intent.putExtra("cookieNameKey", headers [0].getName());
            intent.putExtra("cookieValueKey", headers [0].getValue());
            logIfRequired("registerFcmToken", intent);
            startService(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            logIfRequired("registerFcmToken", "URISyntaxException details below");
            logIfRequired("registerFcmToken", e);
        }
    }

    /**
     * Serializes the encrypted models to UTF-8 JSON and posts them with the session cookie;
     * sendResponseHandler decides the outcome.
     */
    private void uploadRecommendations(List<EncryptedRecommendationModel> notes) {
        broadcastProgress(-1, -1, getString(R.string.notes_sync_uploading));
        try {
            ObjectMapper mapper = new ObjectMapper();
            ByteArrayEntity entity = new ByteArrayEntity(mapper.writeValueAsString(notes).getBytes(DEFAULT_CHARSET));
            entity.setContentType(CONTENT_TYPE_JSON);
            Header[] headers = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
            logIfRequired("uploadRecommendations", "trying to upload encrypted Recommendations");
            logIfRequired("uploadRecommendations", notes);
            httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_update_recommendations), headers, entity, CONTENT_TYPE_JSON, sendResponseHandler);
        } catch (UnsupportedEncodingException | URISyntaxException | JsonProcessingException e) {
            e.printStackTrace();
            logIfRequired("uploadRecommendations", "UnsupportedEncodingException | URISyntaxException | JsonProcessingException details below");
            logIfRequired("uploadRecommendations", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request carries the stored last sync timestamp and last purge time, both read from
     * settings at call time; the reply goes to downloadResponseHandler.
     */
    private void downloadRecommendations() {
        broadcastProgress(-1, -1, getString(R.string.notes_sync_downloading));
        try {
            LastSyncDate lastSyncDateObject = new LastSyncDate();
            lastSyncDateObject.setLastSyncDate(NoteSynchronizationHelper.getRecommendationsForMeLastSyncTimestamp(this));
            lastSyncDateObject.setLastPurgeDate(NoteSettingsPersister.getRecommendationsLastPurgeTime(this));
            Header[] headers = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
            ObjectMapper mapper = new ObjectMapper();
            ByteArrayEntity entity = new ByteArrayEntity(mapper.writeValueAsString(lastSyncDateObject).getBytes(DEFAULT_CHARSET));
            entity.setContentType(CONTENT_TYPE_JSON);
            logIfRequired("downloadRecommendations", "trying to downloadRecommendations");
            logIfRequired("downloadRecommendations", lastSyncDateObject);
            httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_get_notes_for_me), headers, entity, CONTENT_TYPE_JSON, downloadResponseHandler);
        } catch (UnsupportedEncodingException | URISyntaxException | JsonProcessingException e) {
            e.printStackTrace();
            logIfRequired("downloadRecommendations", "UnsupportedEncodingException | URISyntaxException | JsonProcessingException details below");
            logIfRequired("downloadRecommendations", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the replacement on a background thread; the stored rejected-notes JSON is deleted
     * whether or not replacement succeeded, and the helper's boolean alone decides the finish
     * message.
     */
    private void alterRejectedNotes() {
        new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected void onPreExecute() {
                logIfRequired("alterRejectedNotes", "alterRejectedNotes");
                broadcastProgress(-1, -1, getString(R.string.notes_sync_altering_notes));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = NoteSynchronizationHelper.replaceRejectedNotes(getApplicationContext());
                NoteSynchronizationHelper.removeRejectedJson(getApplicationContext());
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    logIfRequired("alterRejectedNotes", "alterRejectedNotes success");
                    finishWithPositiveResult(getString(R.string.notes_sync_altering_notes_success));
                } else {
                    logIfRequired("alterRejectedNotes", "alterRejectedNotes failed");
                    finishWithNegativeResult(getString(R.string.notes_sync_altering_notes_failed));
                }
            }
        }.execute();
    }

    /**
     * Deletes disabled notes locally; success moves the purge time to now, which the next download
     * sends as lastPurgeDate.
     */
    private void removeDisabledNotes() {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                logIfRequired("removeDisabledNotes", "removeDisabledNotes");
                // Cleared before the work starts, so this mode's finish broadcast never carries
                // "keyDisabledNotes".
                hasDisabledNotes = false;
                broadcastProgress(-1, -1, getString(R.string.notes_sync_altering_notes));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = NoteSynchronizationHelper.removeDisabledNotes(getApplicationContext());
                // The disabled-notes JSON is removed even when deletion reported failure.
                NoteSynchronizationHelper.removeDisabledJson(getApplicationContext());
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    logIfRequired("removeDisabledNotes", "disabled notes deleted");
                    NoteSettingsPersister.setLastRecommendationsPurgeTimeToNow(RecommendationSynchronizationService.this);
                    finishWithPositiveResult(getString(R.string.notes_sync_altering_notes_success));
                } else {
                    logIfRequired("removeDisabledNotes", "disabled notes not deleted");
                    finishWithNegativeResult(getString(R.string.notes_sync_altering_notes_failed));
                }
            }
        }.execute();
    }

    /**
     * Hands rejected notes to the helper on a background thread. A non-empty returned collection
     * of mismatched notes stops the pass with a mismatch report, an empty one is a success, and
     * null is a failure.
     */
    private void processRejectedNotes(final Collection<NoteWithKey> rejected) {
        new AsyncTask<NoteWithKey, Void, Collection<NoteModel>>() {


            @Override
            protected Collection<NoteModel> doInBackground(NoteWithKey... rejected) {
                logIfRequired("processRejectedNotes", "processRejectedNotes");
                return NoteSynchronizationHelper.handleRejectedNotes(getApplicationContext(), rejected, NoteSettingsPersister.getDetailedNotesSyncLog(getApplicationContext()));
            }

            @Override
            protected void onPostExecute(Collection<NoteModel> mismatched) {
                if (mismatched != null && mismatched.size() > 0) {
                    logIfRequired("processRejectedNotes", "notes mismatch");
                    logIfRequired("processRejectedNotes", mismatched);
                    reportNotesMismatchAndStop();
                } else if (mismatched != null) {
                    finishWithPositiveResult(getString(R.string.notes_sync_success));
                    logIfRequired("processRejectedNotes", "notes rejected success");
                } else {
                    finishWithNegativeResult(getString(R.string.notes_sync_failure));
                    logIfRequired("processRejectedNotes", "something is wrong ");
                    logIfRequired("processRejectedNotes", mismatched);
                }
            }
        }.execute(rejected.toArray(new NoteWithKey[rejected.size()]));
    }


    /**
     * Decrypts with the stored private key; progress and results return through
     * onDecryptionProgress and onDecryptionFinished on this service.
     */
    private void startDecryptionTask(List<NoteWithKey> notesWithKey) {
        new NoteDecryptionTask(NoteSettingsPersister.getPrivateKey(this), this, NoteSettingsPersister.getDetailedNotesSyncLog(this)).execute(notesWithKey.toArray(new NoteWithKey[notesWithKey.size()]));
    }

    @Override
    public void onDecryptionProgress(String message, int progressPercentage) {
        broadcastProgress(progressPercentage, 100, message);
    }

    /**
     * Saves the decrypted notes to the database on a background thread, then continues the pass
     * with prepareRecommendations on the main thread.
     */
    @Override
    public void onDecryptionFinished(List<NoteModel> decryptedModels) {
        new AsyncTask<NoteModel, Void, Void>() {

            @Override
            protected Void doInBackground(NoteModel... params) {
                logIfRequired("onDecryptionFinished", "adding decrypted notes to db");
                NoteSynchronizationHelper.addNotesToDb(RecommendationSynchronizationService.this, params, NoteSettingsPersister.getDetailedNotesSyncLog(RecommendationSynchronizationService.this));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                logIfRequired("onDecryptionFinished", "notes added to db");
                prepareRecommendations();
            }
        }.execute(decryptedModels.toArray(new NoteModel[decryptedModels.size()]));

    }

    /**
     * Pairs the pending notes with the owners' keys and runs encryption with the stored private
     * key; results return through onRecommendationEncryptionFinished.
     */
    private void startEncryptionTask(List<RecommendationKey> ownersKeys) throws ParseException {
        new RecommendationEncryptionTask(RecommendationSynchronizationService.this, NoteSettingsPersister.getPrivateKey(this), NoteSettingsPersister.getDetailedNotesSyncLog(this)).execute(new RecommendationEncryptInput(notes, ownersKeys));
    }

    /**
     * Returns whichever state object was installed last, read under the same lock that guards its
     * replacement.
     */
    public SynchronizationServiceState getLastState() {
        synchronized (stateSync) {
            return state;
        }
    }

    /**
     * Does no locking itself; all callers hold stateSync when they call it.
     */
    private void updateLastState(SynchronizationServiceState.Status newStatus, boolean newResult, String newMessage) {
        state = new SynchronizationServiceState(newStatus, newResult, newMessage);
        logIfRequired("updateLastState", state);

    }

    private String getPublicKeyString() {
        return NoteSettingsPersister.getPublicKey(this);
    }

    private byte[] getPublicKey() {
        // Returns null for a null or empty stored key, and otherwise the Base64 (NO_WRAP) decoded
        // bytes, which the login handler compares byte by byte.
        return StringUtils.isNullOrEmpty(NoteSettingsPersister.getPublicKey(this)) ? null : Base64.decode(NoteSettingsPersister.getPublicKey(this), Base64.NO_WRAP);
    }

    /**
     * Sends an implicit "actionProgress" broadcast carrying a NoteSyncProgress under
     * "progressStateKey"; step messages pass -1 for both value and maximum.
     */
    private void broadcastProgress(int value, int maxValue, String message) {
        NoteSyncProgress progressState = new NoteSyncProgress(value, maxValue, message);
        Intent startIntent = new Intent();
        startIntent.setAction("actionProgress");
        startIntent.putExtra("progressStateKey", progressState);
        sendBroadcast(startIntent);
        logIfRequired("broadcastProgress", startIntent);
    }

    /**
     * Ends with NOTES_MISMATCH instead of FINISHED and broadcasts "actionFinished" with
     * "actionNotesMismatch" but no result key; lastSyncTimestamp is not persisted on this path.
     */
    private void reportNotesMismatchAndStop() {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.NOTES_MISMATCH, false, null);
            Intent intent = new Intent();
            intent.setAction("actionFinished");
            intent.putExtra("actionNotesMismatch", true);
            logIfRequired("reportNotesMismatchAndStop", intent);
            sendBroadcast(intent);
        }
    }

    /**
     * Same shape as the notes mismatch report, but with KEY_MISMATCH and the
     * "actionPublicKeyMismatch" extra; it is reached only from login when registration is not
     * allowed.
     */
    private void reportKeyMismatchAndStop() {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.KEY_MISMATCH, false, null);
            Intent intent = new Intent();
            intent.setAction("actionFinished");
            intent.putExtra("actionPublicKeyMismatch", true);
            logIfRequired("reportKeyMismatchAndStop", intent);
            sendBroadcast(intent);
        }
    }

    /**
     * Persists lastSyncTimestamp before broadcasting, so only successful passes move the
     * download's starting point forward.
     */
    private void finishWithPositiveResult(String resultMessage) {
        logIfRequired("finishWithPositiveResult", "result message: " + resultMessage);
        logIfRequired("finishWithPositiveResult", "lastSyncTimestamp: " + lastSyncTimestamp);
        NoteSynchronizationHelper.setRecommendationsForMeLastSyncTimestamp(this, lastSyncTimestamp);
        finishWithResult(true, resultMessage);
    }

    private void finishWithNegativeResult(String resultMessage) {
        logIfRequired("finishWithNegativeResult", "result message: " + resultMessage);
        finishWithResult(false, resultMessage);
    }

    /**
     * Only a positive result carries "newKeypairGenerated", which is then cleared, and
     * "keyDisabledNotes", which is added only when true. Both results carry the result flag and
     * message under the "actionFinished" action.
     */
    private void finishWithResult(boolean result, String resultMessage) {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.FINISHED, result, resultMessage);
            Intent intent = new Intent();
            if (result) {
                intent.putExtra("newKeypairGenerated", newKeyPairGenerated);
                newKeyPairGenerated = false;
                if (hasDisabledNotes) {
                    intent.putExtra("keyDisabledNotes", hasDisabledNotes);
                }
            }
            intent.setAction("actionFinished");
            intent.putExtra("actionFinishResultKey", result);
            intent.putExtra("actionFinishResultMessageKey", resultMessage);
            logIfRequired("finishWithResult", intent);
            sendBroadcast(intent);
        }
    }

    private void logIfRequired(String methodName, Object textToLog) {
        // The setting is read on every call, so changing it takes effect in the middle of a
        // running pass.
        if (NoteSettingsPersister.getDetailedNotesSyncLog(this)) {
            XlogInitialisator.getInstance().log(methodName, textToLog);
        }
    }

    /**
     * Gives in-process clients direct access to the service so they can call getLastState and the
     * public start methods.
     */
    public class LocalBinder extends Binder {
        public RecommendationSynchronizationService getService() {
            return RecommendationSynchronizationService.this;
        }
    }
}
