/*
 * Connects the GUI to a Bluetooth rangefinder. It starts a RangefinderConnection for the address
 * saved in AppProperties, receives that connection's state changes and points through its own
 * callback methods, and passes them on to its registered listeners. Every state change goes
 * through setRangefinderState, which ignores repeats, notifies listeners, and then shows a toast
 * or sends a local "rngfndr:..." broadcast for the dialogs. When Bluetooth is off it watches
 * adapter state changes, and when the adapter reports STATE_ON it stops watching and calls
 * startRangefinderListener again.
 */
package pl.com.norveno.android.rangefinder;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.WaitingForRangefinderDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.rangefinder.RangefinderConnection.OnRangefinderStateChange;

/**
 * Komponent tłumaczący stany dalmierza Bluetooth na zrozumiałe komendy dla
 * GUI (wyświetlanie komunikatów, kończenie oczekiwania dialogu, etc).
 *
 */
public class RangefinderComponent extends StartableComponentBase implements OnRangefinderStateChange, OnRangefinderNewPoint, WaitingForRangefinderDialog.CancelRangefinderDialog {

    /**
     * Starts as DISCONNECTED, so stopping before any start sets the same state, and no toast or
     * notification follows.
     */
    private SurveyToolState rangefinderState = SurveyToolState.DISCONNECTED;
    private final Context context;

    private ArrayList<OnRangefinderNewPoint> rangefinderListeners;
    private ArrayList<OnRangefinderStateChange> stateChangeListeners;
    private RangefinderConnection rangefinderConnection;

    /**
     * Records whether mReceiver is registered on the app context, so unregisterReceiver is only
     * called for a registered receiver.
     */
    private boolean receiverRegistered = false;

    public RangefinderComponent(Context context) {
        this.context = context;
        rangefinderListeners = new ArrayList<>();
        stateChangeListeners = new ArrayList<>();
    }

    public SurveyToolState getRangefinderState() {
        return rangefinderState;

    }

    public void registerStateChangeListener(OnRangefinderStateChange listener) {
        this.stateChangeListeners.add(listener);
    }
    public boolean unregisterStateChangeListener(OnRangefinderStateChange listener) {
        return this.stateChangeListeners.remove(listener);
    }

    public void registerRangefinderListener(OnRangefinderNewPoint listener) {
        this.rangefinderListeners.add(listener);
    }

    public boolean unregisterRangefinderListener(OnRangefinderNewPoint listener) {
        return this.rangefinderListeners.remove(listener);
    }

    /**
     * A running task keeps its reading flag true until it is stopped or finishes. Until then
     * repeated starts do nothing, and afterwards a new connection replaces the old one.
     */
    public void startRangefinderListener() {
        if (rangefinderConnection != null && rangefinderConnection.isReadingRangefinder()) {
            return;
        }

        // An empty or missing address leads to NOT_CONFIGURED, which in setRangefinderState only
        // notifies listeners.
        String btRangefinderDeviceAddress = AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress();
        if (StringUtils.isNullOrEmpty(btRangefinderDeviceAddress)) {
            // Jeśli nie jest ustawiony żaden dalmierz to nie uruchamiamy tego nasłuchiwacza
            setRangefinderState(SurveyToolState.NOT_CONFIGURED);
            return;
        }

        // Set before the connection exists, so the wait dialog broadcast goes out first. The
        // CONNECTING that the connection reports later equals the stored state and is ignored.
        setRangefinderState(SurveyToolState.CONNECTING);

        // This component is passed as both the point listener and the state listener, so all of
        // the connection's callbacks come back here.
        rangefinderConnection = new RangefinderConnection(context, btRangefinderDeviceAddress, this, this);
        rangefinderConnection.startReading();
    }

    public boolean isReadingRangefinder() {
        return rangefinderConnection != null && rangefinderConnection.isReadingRangefinder();
    }

    /**
     * Zatrzymuje odczyt z dalmierza
     */
    public void stopRangefinderListener() {
        // The DISCONNECTED toast shows only if the stored state was something else.
        setRangefinderState(SurveyToolState.DISCONNECTED);
        if (rangefinderConnection != null) {
            rangefinderConnection.stopReading();
        }

    }

    /**
     * Powoduje wysłanie updateowe do wszystkich aktorów
     */
    private void notifyRangefinderFeedback(PLTIT point) {
        // Listeners run in registration order on the caller's thread. If a listener adds or
        // removes a listener during this loop, the for-each iterator throws
        // ConcurrentModificationException.
        for(OnRangefinderNewPoint listener : rangefinderListeners) {
            listener.onRangefinderPoint(point);
        }
    }

    private void notifyRangefinderStateChange(SurveyToolState newState) {
        for(OnRangefinderStateChange listener : stateChangeListeners) {
            listener.onRangefinderStateChange(newState);
        }
    }

    @Override
    protected void stopComponentInstance() {
        // Reading stops before the receiver is removed. Removing the receiver means a late
        // STATE_ON broadcast can no longer restart the listener after the component has stopped.
        stopRangefinderListener();
        unregisterReciever();
        super.stopComponentInstance();
    }

    /**
     * Ustawia stan dalmierza i na podstawie tej zmiany wykonuje określone operacje
     */
    private void setRangefinderState(SurveyToolState state) {

        // Drops repeated states. For example, CONNECTING set by startRangefinderListener and then
        // CONNECTING published by createInsecureSocket send only one wait dialog broadcast.
        if(!rangefinderState.equals(state)) {
            this.rangefinderState = state;
            notifyRangefinderStateChange(state);

            switch (state) {
                case BLUETOOTH_OFF:
                    // Kiedy Bluetooth jest wyłączony pokazuje alert z informacją o braku Bluetooth

                    // Ustawienie reagowania na zmianę stanu adaptera
                    MapComponent.getInstance().getLocalBroadcastManager()
                            .sendBroadcast(new Intent("rngfndr:showBtOffDialog"));
                    // Only BLUETOOTH_OFF registers the adapter receiver, which triggers a
                    // reconnect once Bluetooth is back on.
                    registerReciever();
                    break;
                case DISCONNECTED:
                    Toast.makeText(context, pl.com.norveno.android.libs.mlas.R.string.rangefinder_disconnected,
                            Toast.LENGTH_SHORT).show();
                    break;
                case CONNECTING:
                    MapComponent.getInstance().getLocalBroadcastManager()
                            .sendBroadcast(new Intent("rngfndr:showWaitDialog"));
                    break;
                case CONNECTED:
                    Toast.makeText(context, pl.com.norveno.android.libs.mlas.R.string.rangefinder_connection_was_established_format,
                            Toast.LENGTH_SHORT).show();
                    MapComponent.getInstance().getLocalBroadcastManager()
                            .sendBroadcast(new Intent("rngfndr:closeDialog"));
                    break;
                case CAN_NOT_CONNECT:
                    Toast.makeText(context, pl.com.norveno.android.libs.mlas.R.string.rangefinder_connection_error,
                            Toast.LENGTH_SHORT).show();
                    break;
                case NOT_CONFIGURED:
                    break;
            }
        }
    }

    /**
     * BroadcastReciever, którego zadaniem jest poinformowanie komponentu,
     * że adapter Bluetooth zmienił stan.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();


            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default matches neither STATE_ON nor STATE_TURNING_ON, so an intent
                // without the extra is ignored.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) ==
                        BluetoothAdapter.STATE_ON) {
                    // Bluetooth ustawiony, czyli można zacząć nasłuchiwanie na dalmierz
                    MapComponent.getInstance().getLocalBroadcastManager()
                            .sendBroadcast(new Intent("rngfndr:dismissProgressDialog"));
                    // The receiver is removed before restarting, so a new BLUETOOTH_OFF from the
                    // restarted connection registers it again from a clean state.
                    unregisterReciever();
                    startRangefinderListener();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) ==
                        BluetoothAdapter.STATE_TURNING_ON) {

                    // Bluetooth się włącza, pokazujemy dialog startowy
                    MapComponent.getInstance().getLocalBroadcastManager()
                            .sendBroadcast(new Intent("rngfndr:showStartupDialog"));
                }
            }
        }
    };

    /**
     * Rejestruje change reciever do bluetootha
     */
    private void registerReciever() {
        // Zabezpieczenie przed wielokrotną rejestracją tego samego receivera
        if (this.receiverRegistered) {
            // Unregistering first keeps mReceiver from being registered twice when BLUETOOTH_OFF
            // is reached again.
            unregisterReciever();
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.receiverRegistered = true;
        MapComponent.getInstance().getAppContext().registerReceiver(mReceiver, filter);
    }

    /**
     * Usuwa zarejestrowany reciever
     */
    private void unregisterReciever() {
        if (this.receiverRegistered) {
            MapComponent.getInstance().getAppContext().unregisterReceiver(mReceiver);
            this.receiverRegistered = false;
        }
    }

    @Override
    public void cancelWaiting() {
        // Has an effect only while not connected. stopRangefinderListener stores DISCONNECTED
        // (with its toast), and then listeners are told CAN_NOT_CONNECT directly, bypassing
        // setRangefinderState, so the stored state stays DISCONNECTED.
        if (!SurveyToolState.CONNECTED.equals(this.rangefinderState)) {
            stopRangefinderListener();
            notifyRangefinderStateChange(SurveyToolState.CAN_NOT_CONNECT);
        }
    }

    @Override
    public void onRangefinderStateChange(SurveyToolState state) {
        // Called by the connection task from onProgressUpdate, on the UI thread, so the toasts and
        // broadcasts here run on that thread.
        setRangefinderState(state);
    }

    @Override
    public void onRangefinderPoint(PLTIT pltit) {
        // Points arrive on the UI thread from the connection's onProgressUpdate and are passed on
        // unchanged.
        notifyRangefinderFeedback(pltit);
    }
}
