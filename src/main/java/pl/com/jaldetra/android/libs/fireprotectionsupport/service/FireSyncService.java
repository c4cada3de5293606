/*
 * Runs a foreground Android service that logs into a server, posts the device's GPS position for
 * each location update, and periodically downloads a list of user positions that it rebroadcasts
 * locally. onStartCommand posts the notification and then either logs in, when no token is stored,
 * or starts sync directly. A successful first login stores the token and then either starts sync
 * or, in login-only mode, ends the service. A 401 or 403 on a position or list request triggers a
 * token-refresh login, while other failures go to a finishWith* method that shows a status
 * notification, broadcasts a FireSyncServiceState name and stops the service. onDestroy cancels
 * requests and polling, removes location updates, releases the wake lock taken in onCreate and
 * broadcasts the finish action.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.ListResponse;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.LoginRequest;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.LoginResponse;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UpdateRequest;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;

/**
 * Acts as its own LocationListener: startSync registers this instance for GPS updates and stopSync
 * removes it.
 */
public class FireSyncService extends Service implements LocationListener {

    /**
     * Local broadcast action sent after a list download whose total is positive; the UserListItem
     * array travels under USERS_POSITIONS_KEY.
     */
    public static final String USERS_POSITIONS_RECEIVED_ACTION = "userPositionsReceivedAction";
    public static final String USERS_POSITIONS_KEY = "userPositionsKey";
    /**
     * Sent by each finishWith* method, with STATE_KEY holding a FireSyncServiceState name as a
     * string, for example "LOGIN_FAILED".
     */
    public static final String FIRE_SYNC_STATE_UPDATE_ACTION = "fireSyncStateUpdateAction";
    /**
     * Sent from onDestroy with no extras, so listeners learn that sync has ended whatever the
     * reason.
     */
    public static final String FIRE_SYNC_FINISH_ACTION = "fireSyncStateFinishAction";
    public static final String FIRE_NOTIFICATION_RECEIVED_ACTION = "fireNotificationReceivedAction";
    public static final String STATE_KEY = "stateKey";
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Boolean extra read in onStartCommand; when true, a successful first login ends the service
     * instead of starting sync.
     */
    private static final String FIRELOG_LOGIN_ONLY = "firelog_login_only";
    private static final String TAG = "FireSyncService";
    /**
     * Minimum movement in meters passed to requestLocationUpdates together with the interval;
     * fixes closer than this to the last delivered one are not reported.
     */
    private static final float MIN_DISTANCE = 10;
    /**
     * Broadcast by updateFireSyncShortcut when the notification is created, when GPS is turned off
     * and on destroy.
     */
    public static final String ACTION_UPDATE_SHORTCUT = "mapView:updateFirelogShortcut";
    public static final int GPS_NOTIFICATION_ID = R.string.fire_turn_on_to_make_tracklog_work;

    IBinder mBinder = new LocalBinder();
    /**
     * Action set on the stop-button intent; the receiver re-sends that same intent locally, so
     * local listeners can register for this action.
     */
    public static final String FILTER = "switchOffFireTrackBroadcast";

    // HEADERS
    private Header JSON_HEADER = new BasicHeader("Content-Type", "application/json");

    private LocationManager mLocationManager;

    private AsyncHttpClient httpClient;
    /**
     * Reset on every onStartCommand and read only by the login handler on a first login, not on a
     * token refresh.
     */
    private boolean loginOnly = false;
    /**
     * Position POST results: a 200 refreshes the time in the notification, while any other success
     * code stops the service with FAILURE.
     */
    private AsyncHttpResponseHandler updateLocationResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            FireSyncService.this.responseLogger(statusCode, headers, responseBody);
            if (statusCode == 200) {
                updateNotificationWithSuccess();
            } else {
                finishWithFailure();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            FireSyncService.this.responseLogger(statusCode, headers, responseBody);
            // On 401 or 403 only the token is refreshed; the rejected position is not resent, and
            // the next location update uses the new token. An IOException is only logged, so the
            // service keeps running.
            if (statusCode == 401 || statusCode == 403) {
                // Try to login in case of authorization failure
                login(true);
            } else if (error instanceof IOException) {
                Log.e(TAG, "Can't download user list. Probably there is no internet connection.");
            } else {
                finishWithFailure();
            }
        }
    };

    /**
     * Only one instance exists per service object, and an AsyncTask can be executed once, so
     * startSync executes it only while it is still pending.
     */
    private AsyncTask<Void, Void, Void> listUpdater = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            // publishProgress runs before the sleep, so a list download is requested at once and
            // then once per interval until onDestroy cancels the task.
            while (!isCancelled()) {
                publishProgress();
                try {
                    // The interval is read again on each pass, so a changed setting takes effect
                    // after the current sleep. cancel(true) interrupts the sleep; the exception is
                    // caught and isCancelled() then ends the loop.
                    Thread.sleep(FireSettingsPersister.getInterval(FireSyncService.this));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // onProgressUpdate runs on the main thread; downloadList only starts the request, and
            // listResponseHandler receives the result later.
            downloadList();
            Log.d(TAG, "list update");
            super.onProgressUpdate(values);
        }
    };

    /**
     * Parses the list body with Jackson into ListResponse and forwards its data array to local
     * receivers.
     */
    private AsyncHttpResponseHandler listResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            FireSyncService.this.responseLogger(statusCode, headers, responseBody);
            if (statusCode == 200) {
                ListResponse response = null;
                try {
                    // A 200 with an empty or null body counts as a failure and stops the service,
                    // as does a body that fails to parse.
                    if (responseBody != null && responseBody.length > 0) {
                        ObjectMapper mapper = new ObjectMapper();
                        response =
                                mapper.readValue(new String(responseBody), ListResponse.class);
                        // With a total of zero nothing is broadcast, so receivers keep the last
                        // list they got.
                        if(response.getTotal() > 0) {
                            broadcastUserList(response.getData());
                        }
                    } else {
                        finishWithFailure();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    finishWithFailure();
                }
            } else {
                finishWithFailure();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            FireSyncService.this.responseLogger(statusCode, headers, responseBody);
            // Same rule as for position posts: 401 or 403 refreshes the token, a network
            // IOException is only logged, and anything else stops the service.
            if (statusCode == 401 || statusCode == 403) {
                // Try to login in case of authorization failure
                login(true);
            } else if (error instanceof IOException) {
                Log.e(TAG, "Can't download user list. Probably there is no internet connection.");
            } else {
                finishWithFailure();
            }
        }
    };

    /**
     * Created in onCreate; formats the time of the last successful position post, for example
     * 14:05:09.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Rebuilt by createNotification on each start command and reused by
     * updateNotificationWithSuccess to change only the time text.
     */
    private RemoteViews remoteNotificationView;
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, so the CPU keeps polling and
     * posting while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;

    public FireSyncService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Turns each GPS fix into an UpdateRequest JSON body and posts it with the bearer token; a
     * serialization error stops the service with FAILURE.
     */
    @Override
    public void onLocationChanged(Location location) {
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.setLatitude(location.getLatitude());
        updateRequest.setLongitude(location.getLongitude());
        // Location reports 0 for bearing and speed when the fix has none, so those zeros are sent
        // as they are.
        updateRequest.setAzimuth(location.getBearing());
        updateRequest.setSpeed(location.getSpeed());

        ByteArrayEntity postEntity;
        try {
            ObjectMapper mapper = new ObjectMapper();
            postEntity = new ByteArrayEntity(
                    mapper.writeValueAsString(updateRequest).getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        }
        // The URL is the stored server address joined with the update path resource; the result
        // goes to updateLocationResponseHandler.
        httpClient.post(this,
                getBaseServerAddress() + getString(R.string.fire_sync_address_update),
                preparePostJsonHeaders(), postEntity, null, updateLocationResponseHandler);
    }

    private Header[] preparePostJsonHeaders() {
        return new Header[]{JSON_HEADER, prepareAuthHeader()};
    }

    /**
     * The token is read again for each request, so a token stored by a refresh login is used by
     * the next request without other changes.
     */
    private Header prepareAuthHeader() {
        return new BasicHeader("Authorization",
                "Bearer " + FireSettingsPersister.getToken(this));
    }

    @Override
    public void onProviderEnabled(String provider) {
        // GPS back on: deletes the fire-channel notification, which is where
        // prepereNotificationifGPSOff posts the GPS warning.
        NotificationHelper.deleteNotification(FireSyncService.this,
                NotificationChannels.FIRE_PROTECTION_CHANNEL);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e(TAG, "onProviderDisabled: " + provider);
        // Sync keeps running with GPS off; the location registration stays in place and resumes
        // delivering fixes once the provider is enabled.
        prepereNotificationifGPSOff();
        updateFireSyncShortcut();
    }

    @Override
    public void onCreate() {
        // The wake lock is taken first and held for the whole life of the service.
        acquireWakeLock();
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        httpClient = new AsyncHttpClient();
        // The LocationManager comes from the application context and is fetched only once per
        // service object.
        if (mLocationManager == null) {
            mLocationManager =
                    (LocationManager) this.getApplicationContext()
                            .getSystemService(LOCATION_SERVICE);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancelAllRequests runs on a background executor, and the rest of the teardown does not
        // wait for it to finish.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.cancelAllRequests(true);
            }
        });
        // Ends the polling loop; true interrupts the sleep so the loop exits without waiting out
        // the interval.
        listUpdater.cancel(true);
        FireSettingsPersister.clearAllFires(this);
        // stopSync removes location updates and the notification before the finish broadcast, the
        // wake-lock release and the shortcut refresh.
        stopSync();
        broadcastFireSyncFinish();
        releaseWakeLock();
        updateFireSyncShortcut();
        super.onDestroy();
    }

    private void broadcastFireSyncFinish() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FIRE_SYNC_FINISH_ACTION));
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FireSyncServiceWakelockTag");
        wakeLock.acquire();
        Log.d("FireSyncService","acquireWakeLock");
    }


    private void releaseWakeLock() {
        Log.d("FireSyncService","releaseWakeLock");
        wakeLock.release();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds the RemoteViews notification first; startForeground below receives a separate
        // bare notification on the fire channel, whose channel ID is also used as the notification
        // ID.
        createNotification();
        // A null intent, as in a sticky restart, is treated as a normal sync start.
        loginOnly = intent != null && intent.getBooleanExtra(FIRELOG_LOGIN_ONLY, false);

        // startForeground runs on every start command, before any network work begins.
        startForeground(NotificationChannels.FIRE_PROTECTION_CHANNEL.getChannelID(),
                new NotificationCompat.Builder(this, NotificationChannels.FIRE_PROTECTION_CHANNEL.toString()).build());

        // With no stored token, login(false) runs first and starts sync only after it succeeds. A
        // stored token goes straight to sync; if that token has expired, the first 401 or 403
        // triggers login(true).
        if (StringUtils.isNullOrEmpty(FireSettingsPersister.getToken(this))) {
            login(false);
        } else {
            startSync();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private String getBaseServerAddress() {
        return FireSettingsPersister.getServerAddress(this);
    }

    /**
     * True when either the login or the password is null or empty.
     */
    private boolean emptyCredentials() {
        return StringUtils.isNullOrEmpty(FireSettingsPersister.getLogin(this))
                || StringUtils.isNullOrEmpty(FireSettingsPersister.getPass(this));
    }

    /**
     * Takes justRefreshToken true from the 401/403 handlers while sync is running, and false for
     * the first login from onStartCommand. Empty credentials clear the token and stop the service
     * with NO_CREDENTIALS before any request is made.
     */
    private void login(boolean justRefreshToken) {
        if (emptyCredentials()) {
            finishWithNoCredentials();
            return;
        }
        LoginRequest loginRequestModel = new LoginRequest();
        loginRequestModel.setUsername(FireSettingsPersister.getLogin(this));
        loginRequestModel.setPassword(FireSettingsPersister.getPass(this));

        ByteArrayEntity postEntity;
        try {
            ObjectMapper mapper = new ObjectMapper();
            postEntity = new ByteArrayEntity(
                    mapper.writeValueAsString(loginRequestModel).getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        }
        // The login POST carries only the JSON header, with no Authorization header.
        httpClient.post(this,
                getBaseServerAddress() + getString(R.string.fire_sync_address_login),
                new Header[]{JSON_HEADER}, postEntity, null,
                prepareLoginResponseHandler(justRefreshToken));
    }

    /**
     * A fresh handler is built for each call, so every request keeps its own justRefreshToken
     * value.
     */
    private AsyncHttpResponseHandler prepareLoginResponseHandler(final boolean justRefreshToken) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                FireSyncService.this.responseLogger(statusCode, headers, responseBody);
                if (statusCode == 200) {
                    LoginResponse response;
                    try {
                        if (responseBody != null && responseBody.length > 0) {
                            ObjectMapper mapper = new ObjectMapper();

                            response = mapper
                                    .readValue(new String(responseBody), LoginResponse.class);
                            // Only a non-empty token counts as success. It is stored and the
                            // device subscribes to the messaging topic "mlas-user-" followed by
                            // the channel id, so id 42 gives "mlas-user-42".
                            if (!StringUtils.isNullOrEmpty(response.getToken())) {

                                FireSettingsPersister.setToken(FireSyncService.this,
                                        response.getToken());

                                FirebaseMessaging.getInstance().subscribeToTopic("mlas-user-" + response.getData().getUser_channel_id());

                                if (justRefreshToken) {
                                    // Nothing to start, just refresh token.
                                } else {
                                    if (!loginOnly) {
                                        startSync();
                                    } else {
                                        finishWithLoginSuccess();
                                    }
                                }
                                // Returning here skips the failure handling below; a non-200 code,
                                // an empty body, an empty token or a parse error all fall through
                                // to it.
                                return;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A parse error also clears the stored token, so the next start logs in
                        // again.
                        FireSettingsPersister.setToken(FireSyncService.this, "");
                    }
                }
                // A failed refresh ends with LOGIN_FAILED and clears the token, while a failed
                // first login ends with FAILURE.
                if (justRefreshToken) {
                    finishWithLoginRequest();
                } else {
                    finishWithFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                    Throwable error) {
                FireSyncService.this.responseLogger(statusCode, headers, responseBody);
                // Unlike the list and position handlers, the login handler treats a network
                // IOException as FAILURE; only 401 or 403 gives LOGIN_FAILED, whatever
                // justRefreshToken is.
                if (statusCode == 401 || statusCode == 403) {
                    finishWithLoginRequest();
                } else {
                    finishWithFailure();
                }
            }
        };
    }

    private void startSync() {
        // Listens to the GPS provider only, and the same interval in milliseconds serves as the
        // minimum time here and as the sleep in listUpdater.
        mLocationManager
                .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        FireSettingsPersister.getInterval(this), MIN_DISTANCE,
                        this);
        // Checks GPS right after registering, so the warning appears at once if GPS is already
        // off; onProviderDisabled covers later changes.
        prepereNotificationifGPSOff();
        if (listUpdater.getStatus() == AsyncTask.Status.PENDING) {
            listUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only posts the warning when GPS is disabled and never removes it; removal happens in
     * onProviderEnabled.
     */
    private void prepereNotificationifGPSOff() {
        LocationManager locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            NotificationHelper.createNotification(FireSyncService.this,
                    NotificationChannels.FIRE_PROTECTION_CHANNEL,
                    getString(R.string.fire_notification),
                    getString(R.string.fire_turn_on_to_make_tracklog_work),
                    getString(R.string.fire_turn_on_to_make_tracklog_work),
                    R.drawable.ic_fire_red, null, null);
        }
    }

    /**
     * Removes this listener and the fire-channel notification; the polling task is cancelled
     * separately in onDestroy.
     */
    private void stopSync() {
        mLocationManager.removeUpdates(this);
        cancelNotification();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * GET with only the bearer header; listResponseHandler parses the body and decides whether to
     * broadcast.
     */
    private void downloadList() {
        httpClient.get(this, getBaseServerAddress() + getString(R.string.fire_sync_address_list),
                new Header[]{prepareAuthHeader()}, null, listResponseHandler);
    }

    /**
     * Receivers read the array under USERS_POSITIONS_KEY from the local
     * USERS_POSITIONS_RECEIVED_ACTION broadcast.
     */
    private void broadcastUserList(UserListItem[] users) {
        // Broadcasting action "userPositionsReceivedAction" with user list data.
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(FireSyncService.this);
        Intent intent = new Intent(USERS_POSITIONS_RECEIVED_ACTION);
        intent.putExtra(USERS_POSITIONS_KEY, users);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs after each 200 response to a position post. It puts the current HH:mm:ss time into the
     * fire_notification_time string, sets it on the existing RemoteViews and posts the whole
     * notification again.
     */
    private void updateNotificationWithSuccess() {

        String time = String.format(getString(R.string.fire_notification_time),
                timeFormat.format(
                        new Date()));
        remoteNotificationView.setTextViewText(R.id.tracklogNotificationTextUpdate, time);

        // Uses the same target, action FILTER and request code 0 as in createNotification, so both
        // resolve to the same immutable broadcast PendingIntent.
        Intent buttonStop = new Intent(FireSyncService.this,
                SwitchOffFireTrackingBroadcastReceiver.class);

        buttonStop.setAction(FILTER);
        PendingIntent switchOff = PendingIntent.getBroadcast(FireSyncService.this, 0, buttonStop, PendingIntent.FLAG_IMMUTABLE);
        remoteNotificationView.setOnClickPendingIntent(R.id.switch_off_tracklog, switchOff);

        NotificationHelper.createNotification(
                getApplicationContext(),
                NotificationChannels.FIRE_PROTECTION_CHANNEL,
                getString(R.string.fire_notification),
                null,
                null,
                R.drawable.ic_fire_red,
                null,
                null,
                remoteNotificationView,
                true
        );
    }

    /**
     * Builds new RemoteViews on each start command, replacing any earlier ones. It sets the
     * background and black text colors itself, posts the ongoing notification and refreshes the
     * shortcut.
     */
    private void createNotification() {
        remoteNotificationView = new RemoteViews(getBaseContext().getPackageName(), R.layout.fire_sync_notification);
        remoteNotificationView.setImageViewResource(R.id.image, R.drawable.ic_fire_red);//SET drawable from ressources

        remoteNotificationView.setInt(R.id.layoutback, "setBackgroundColor", getResources().getColor(R.color.notification_background_light));
        remoteNotificationView.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);
        remoteNotificationView.setInt(R.id.tracklogNotificationTextUpdate, "setTextColor", Color.BLACK);

        Intent buttonStop = new Intent(FireSyncService.this,
                SwitchOffFireTrackingBroadcastReceiver.class);

        buttonStop.setAction(FILTER);
        PendingIntent switchOff = PendingIntent.getBroadcast(FireSyncService.this, 0, buttonStop, PendingIntent.FLAG_IMMUTABLE);
        remoteNotificationView.setOnClickPendingIntent(R.id.switch_off_tracklog, switchOff);

        NotificationHelper.createNotification(
                getApplicationContext(),
                NotificationChannels.FIRE_PROTECTION_CHANNEL,
                getString(R.string.fire_notification),
                null,
                null,
                R.drawable.ic_fire_red,
                null,
                null,
                remoteNotificationView,
                true
        );

        updateFireSyncShortcut();
    }

    private void cancelNotification() {
        // Cancelling notification
        NotificationHelper.deleteNotification(getApplicationContext(), NotificationChannels.FIRE_PROTECTION_CHANNEL);
    }

    /**
     * Posts a plain notification on the fire channel, using the given string resource for both
     * detail fields; success messages go through it as well.
     */
    private void createErrorNotification(Integer detailContent) {
        NotificationHelper.createNotification(getApplicationContext(),
                NotificationChannels.FIRE_PROTECTION_CHANNEL,
                R.string.fire_notification_error,
                detailContent,
                detailContent,
                R.drawable.ic_fire_red);
    }

    /**
     * Each finishWith* method follows the same order: remove the running notification, post a
     * status notification, broadcast the state and call stopSelf; onDestroy then performs the
     * teardown. This one clears the token so the next start logs in again.
     */
    private void finishWithLoginRequest() {
        FireSettingsPersister.setToken(FireSyncService.this, "");
        cancelNotification();
        createErrorNotification(R.string.settings_fire_login_failed);
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(FireSyncService.this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.LOGIN_FAILED.toString());
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Used only in login-only mode; the stored token is kept, and the success message goes through
     * createErrorNotification.
     */
    private void finishWithLoginSuccess() {
        cancelNotification();
        createErrorNotification(R.string.settings_fire_login_success);
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(FireSyncService.this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.LOGIN_SUCCEED.toString());
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Clears the token, so a later start with credentials performs a fresh login.
     */
    private void finishWithNoCredentials() {
        FireSettingsPersister.setToken(FireSyncService.this, "");
        cancelNotification();
        createErrorNotification(R.string.settings_fire_empty_credentials);
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(FireSyncService.this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.NO_CREDENTIALS.toString());
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Keeps the token, so the next start goes straight to sync without logging in.
     */
    private void finishWithFailure() {
        cancelNotification();
        createErrorNotification(R.string.settings_fire_sync_failed);
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(FireSyncService.this);
        Intent intent = new Intent(FIRE_SYNC_STATE_UPDATE_ACTION);
        intent.putExtra(STATE_KEY, FireSyncServiceState.FAILURE.toString());
        broadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    /**
     * Sends ACTION_UPDATE_SHORTCUT with no extras; receivers have to check the service state
     * themselves.
     */
    private void updateFireSyncShortcut(){
        Intent i = new Intent(ACTION_UPDATE_SHORTCUT);
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(FireSyncService.this);
        broadcastManager.sendBroadcast(i);
    }

    private void responseLogger(int statusCode, Header[] headers, byte[] responseBody) {
        // Do nothing... if needed do some logs.
    }


    /**
     * Target of the notification's stop button: it stops the service, clears the stored user
     * positions, forwards the same intent locally and deletes the fire-channel notification.
     */
    public static class SwitchOffFireTrackingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, FireSyncService.class));
            FireSettingsPersister.clearUsersPositions(context);
            LocalBroadcastManager broadcastManager =
                    LocalBroadcastManager.getInstance(context.getApplicationContext());
            // Forwards the received intent itself, so local receivers see the action FILTER.
            broadcastManager.sendBroadcast(intent);
            // Cancelling notification
            NotificationHelper.deleteNotification(context,
                    NotificationChannels.FIRE_PROTECTION_CHANNEL);
        }
    }

    /**
     * Bound clients in the same process call getServerInstance to reach the running service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public FireSyncService getServerInstance() {
            return FireSyncService.this;
        }
    }
}
