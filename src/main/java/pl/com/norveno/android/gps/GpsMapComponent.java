/*
 * Connects a GPS reader to the map. A background task polls the reader and hands each position
 * packet back to the main thread. There the packet is checked, optionally datum-shifted, stored,
 * and used to scroll or recenter the map while tracking is on. Enabling localization starts that
 * task after a configuration check, and disabling stops it; both the enabled and tracking flags
 * are persisted in AppProperties. State changes reach the UI as local broadcasts,
 * GpsDataChangedListener callbacks and property-change events. Reads, start and stop all lock on
 * the component instance, so they never interleave.
 */
package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.vividsolutions.jts.geom.Coordinate;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.gps.service.GpsWriterMock;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

public class GpsMapComponent extends StartableComponentBase implements GpsComponentConfigDialogFeedback {

    static final String TAG = GpsMapComponent.class.getSimpleName();
    final static boolean DEBUG =  false;


    public static final String LOCATION_ENABLED_PARAM = "locationEnabled";
    public static final String TRACKING_ENABLED_PARAM = "trackingEnabled";
    public static final String FIX_STATE_PARAM = "fixState";
    public static final String GPS_CONFIG_TYPE_PARAM = "gpsConfigType";
    public static final String GPS_ALERT_PARAM = "gpsAlert";

    private final MapComponent mapComponent;
    private boolean localizationEnabled;
    private boolean trackingEnabled;
    /**
     * Changed only through setFixType, which broadcasts the new state whenever it differs from
     * this value.
     */
    private GpsComponentStateType lastFixState = GpsComponentStateType.NOT_SEARCHING;
    private GpsLocalizationProvider localizationProvider;

    /**
     * Milliseconds; turning tracking on scrolls at once only if the last packet's locationTime is
     * less than this far behind Date.getTime().
     */
    private final static int maxTimeToScroolOnTracking = 10000;
    /**
     * Measured in screen coordinates between the screen center and the projected GPS point; closer
     * points cause no scroll.
     */
    private final static double minDistanceToScroll  = 3.0;
    private final static float scrollDurationFactor = 0.7f;
    /**
     * Milliseconds the background task sleeps between two reads.
     */
    private final static int locationUpdateFrequency = 2000;
    private GpsPacketData lastGpsPacket = null;

    /**
     * Non-null while an updater session exists; assigned inside a runnable posted to the main
     * looper and cleared by stopLocationUpdater.
     */
    private LocationUpdaterTask locationUpdaterTask = null;
    private ArrayList<GpsDataChangedListener> gpsDataChangedListeners;
    private GpsWriterMock gpsMockWriter;

    private PropertyChangeSupport propertyChangeSupport;
    /**
     * Static, so one delegate is shared by every instance.
     */
    private static DatumShiftDelegate datumShiftDelegate;

    public GpsMapComponent(final MapComponent mapComponent) {
        this.mapComponent = mapComponent;
        this.mapComponent.registerOnMapViewChangeListener(new MapComponent.OnMapViewChangeListener() {
            @Override
            public void onMapViewChange(MapViewBase newMapView) {
                raiseUpdateGpsState();
            }
        });
        localizationEnabled = AppProperties.getInstance().getLocalizationEnabled();
        trackingEnabled = AppProperties.getInstance().getPositionTracking();
        gpsDataChangedListeners = new ArrayList<>();

        // A stored GPS source the factory rejects with IllegalArgumentException is replaced by the
        // default component's name id, so the lookup below it finds a reader.
        try{
            GpsComponentFactory.getInstance().getGpsComponentByResId(AppProperties.getInstance().getGpsSource());
        } catch (IllegalArgumentException e){
            AppProperties.getInstance().setGpsSource(GpsComponentFactory.getInstance().getDefaultGpsComponent().getNameResId());
        }

        localizationProvider = new GpsLocalizationProvider(mapComponent.getAppContext(),
                GpsComponentFactory.getInstance().getGpsComponentByResId(AppProperties.getInstance().getGpsSource()));

        propertyChangeSupport = new PropertyChangeSupport(this);
    }

    /*
        Class used for altering coordinates after they're read, allowing
        e.g. datum shift.
     */
    public static void registerDatumShiftDelegate(DatumShiftDelegate delegate){
        // Replaces any earlier delegate for all instances; null turns shifting off, because
        // performDatumShift then returns its input unchanged.
        datumShiftDelegate = delegate;
    }

    /**
     * Polls the provider off the main thread and publishes each packet; the integer result tells
     * onPostExecute why the loop ended.
     */
    private class LocationUpdaterTask extends AsyncTask<Void, GpsPacketData, Integer> {

        private static final int OK_RESULT = 0;
        private static final int CANCELLED_RESULT = 1;
        private static final int READING_WAS_STOPPED = 2;

        @Override
        protected Integer doInBackground(Void... params) {
            // While the provider is still starting, waits in 5-second steps; an interrupt ends the
            // wait and falls through to the read loop.
            try {
                //When gps is starting...
                while(localizationProvider.inStartReadingStatus()) Thread.sleep(5000);
            } catch (InterruptedException e){
                Log.w(TAG, e.toString());
            }

            while (localizationProvider.inReadingStatus() && isLocalizationEnabled() && !isCancelled()){

                // Locks the same monitor as startLocationUpdater and stopLocationUpdater, so a
                // read never overlaps a start or stop.
                synchronized (GpsMapComponent.this){
                    GpsReaderAdapter.GpsReadingStatus status = localizationProvider.readGpsData();
                    // Any status other than READING ends the task; only INTERRUPTED also sends the
                    // connection-interrupted broadcast.
                    if (!GpsReaderAdapter.GpsReadingStatus.READING.equals(status)) {
                        if(GpsReaderAdapter.GpsReadingStatus.INTERRUPTED.equals(status)){
                            raiseGpsConnectionInterrupted();
                        }
                        return READING_WAS_STOPPED;
                    }
                }

                publishProgress(localizationProvider.getLastGpsPacket());

                // cancel(true) interrupts this sleep, and the loop condition then sees isCancelled
                // and exits.
                try {
                    Thread.sleep(locationUpdateFrequency);
                } catch (InterruptedException e) {
                    // timer was interrupted, do nothing
                }
            }
            return isCancelled() ? CANCELLED_RESULT : OK_RESULT;
        }

        @Override
        protected void onPreExecute() {
            if (isAdvancedGps()) {
                startComponent(mapComponent.getAppContext());
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Advanced readers are started in onPreExecute and stopped here, so they run only for
            // the task's lifetime.
            if (isAdvancedGps()) {
                stopComponent();
            }

            // When localization is still on, turning it off (persisted) also stops the updater;
            // otherwise the updater is stopped directly so the task reference is cleared and a
            // later start can create a new task.
            if (result != CANCELLED_RESULT) {
                if(localizationEnabled) {
                    setLocalizationEnabled(false);
                } else {
                    stopLocationUpdater();
                }
            }
        }

        @Override
        protected void onProgressUpdate(GpsPacketData... values) {
            // doInBackground publishes exactly one packet per call.
            if(values.length != 1) throw new IllegalArgumentException("Values must have length of one.");

            GpsMapComponent.this.setGpsPacket(values[0]);
        }
    }

    public boolean isAdvancedGps(){
        // With no reader set, the reader counts as not advanced.
        if(localizationProvider.getGpsReader() == null) return false;

        return localizationProvider.getGpsReader().isAdvancedGps();
    }

    @Override
    protected void startComponentInstance(Context c) {
        super.startComponentInstance(c);
        // Component start resumes updating only if localization was already enabled.
        if (localizationEnabled) {
            startLocationUpdater();
        }
    }

    @Override
    protected void stopComponentInstance() {
        stopLocationUpdater();
        super.stopComponentInstance();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener){
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public GpsReader getGpsComponent() {
        return localizationProvider.getGpsReader();
    }

    public GpsPacketData getLastGpsPacket(){
        return lastGpsPacket;
    }

    public boolean isLocalizationEnabled() {
        return localizationEnabled;
    }

    public boolean isTrackingEnabled() { return trackingEnabled; }

    public GpsReader.ConfigType getConfigType() { return localizationProvider.getConfigType(); }
    public boolean hasConfig() { return !GpsReader.ConfigType.NO_CONFIG.equals(getConfigType());}
    public boolean isConfigured() { return localizationProvider.isConfigured(); }

    public AppCompatDialogFragment getConfigDialog(GpsComponentConfigDialogFeedback feedback) {
        AppCompatDialogFragment configDialog = localizationProvider.getConfigDialog(feedback);
        return configDialog;
    }

    public Intent getConfigActivityIntent() {
        return localizationProvider.getConfigActivityIntent();
    }

    public void registerGpsDataChangedListener(GpsDataChangedListener l) {
        gpsDataChangedListeners.add(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener){
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public boolean unregisterGpsDataChangedListener(GpsDataChangedListener l) {
        return gpsDataChangedListeners.remove(l);
    }

    public void setLocalizationEnabled(boolean localizationEnabled) {
        setLocalizationEnabled(localizationEnabled, true);
    }

    /**
     * Does nothing when the value is unchanged. The order is to store, persist if asked,
     * broadcast, fire the property change (old value is the negation), then start or stop;
     * disabling also refreshes the map. A failed config check passes persisted=false, so the saved
     * preference stays on.
     */
    private void setLocalizationEnabled(boolean localizationEnabled, boolean persisted) {
        if (this.localizationEnabled != localizationEnabled) {
            this.localizationEnabled = localizationEnabled;
            if (persisted) {
                AppProperties.getInstance().setLocalizationEnabled(localizationEnabled);
            }
            raiseUpdateGpsState();
            propertyChangeSupport.firePropertyChange(Property.localizationEnabled, !localizationEnabled, localizationEnabled);
            if (localizationEnabled) {
                startLocationUpdater();
            } else {
                stopLocationUpdater();
                raiseInvalidateMapView();
            }
        }
    }

    private void raiseGpsConnectionInterrupted(){
        Intent gpsInteruptedBroadcast = new Intent("mapView:gpsInterruptedError");
        mapComponent.getLocalBroadcastManager().sendBroadcast(gpsInteruptedBroadcast);
    }

    private void raiseShowGpsConfig(GpsReader gpsReader) {
        Intent gpsConfigBroadcast = new Intent("mapView:showGpsConfig");
        gpsConfigBroadcast.putExtra("gpsConfigType", gpsReader.getConfigType().toString());
        mapComponent.getLocalBroadcastManager().sendBroadcast(gpsConfigBroadcast);
    }

    /**
     * An unconfigured reader makes this broadcast a request to show its configuration, with the
     * config type as an extra, and return false.
     */
    private boolean checkIfEnabled(GpsReader gpsReader) {
        if (gpsReader.isConfigured()) {
            return true;
        } else {
            raiseShowGpsConfig(gpsReader);
            return false;
        }
    }

    /**
     * Does nothing while a task exists. It refreshes the mock writer, resets the datum delegate
     * and notifies listeners before the config check, so listeners receive onStartUpdatingGps even
     * when the check fails. The task itself is created and executed in a runnable posted to the
     * main looper, as AsyncTask requires.
     */
    private void startLocationUpdater() {
        synchronized (this) {
            if (locationUpdaterTask != null) return;

            initGpsMockWriter();
            resetDatumShiftDelegate();
            raiseStartUpdating();

            setLocalizationSource(localizationProvider.getGpsReader());
            if (!checkIfEnabled(localizationProvider.getGpsReader())) {
                setLocalizationEnabled(false, false);
                return;
            }
            localizationProvider.startReading();
            Handler handler = new Handler(mapComponent.getAppContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    locationUpdaterTask = new LocationUpdaterTask();
                    // Broadcasts SEARCHING unless that was already the last fix state.
                    setFixType(GpsComponentStateType.SEARCHING);

                    locationUpdaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Always notifies listeners and drops the mock writer, even with no task running. With a task,
     * it cancels it, stops provider reading and clears the reference.
     */
    private void stopLocationUpdater() {
        synchronized (this) {
            raiseStopUpdating();
            stopGpsMockWriter();
            if (locationUpdaterTask != null){
                if(!locationUpdaterTask.isCancelled()) {
                    locationUpdaterTask.cancel(true);
                }
                this.localizationProvider.stopReading();

                locationUpdaterTask = null;
            }
        }
    }

    /**
     * Persists the flag. Only when tracking is being turned on, localization is on and a drawable
     * packet is fresh does it scroll right away: a packet 4000 ms old scrolls now, while one 12000
     * ms old waits for the next packet.
     */
    public void setTrackingEnabled(boolean trackingEnabled) {
        if (this.trackingEnabled != trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            AppProperties.getInstance().setPositionTracking(trackingEnabled);
            if(localizationEnabled && this.trackingEnabled
                    && lastGpsPacket != null
                    && GpsPacketValidator.isEligibleForDrawing(lastGpsPacket)
                    && new Date().getTime()-lastGpsPacket.locationTime < maxTimeToScroolOnTracking) {
                scrollOnLocalizationChange();
            }
            raiseUpdateGpsState();
            propertyChangeSupport.firePropertyChange(Property.trackingEnabled, !trackingEnabled, trackingEnabled);

        }
    }

    private void initGpsMockWriter() {
        // Any previous writer is recycled first, so at most one exists at a time.
        stopGpsMockWriter();
        if (AppProperties.getInstance().getMockGps() && isMockLocationAllowed()) {
            gpsMockWriter = new GpsWriterMock(mapComponent.getAppContext());
        }
    }

    private void stopGpsMockWriter() {
        if (gpsMockWriter != null) {
            gpsMockWriter.recycle();
        }
        gpsMockWriter = null;
    }

    private void updateGpsMockWriter(GpsPacketData packet) {
        // The permission check can itself drop the writer and clear the mock preference.
        if (gpsMockWriter != null && isMockLocationAllowed()) {
            gpsMockWriter.updateLocation(packet);
        }
    }

    public void updateMockGpsState() {
        if (AppProperties.getInstance().getMockGps() && isMockLocationAllowed()) {
            initGpsMockWriter();
        } else {
            stopGpsMockWriter();
        }
    }

    /**
     * Has side effects when mock locations are not allowed: it drops the writer, switches the mock
     * preference off and broadcasts the mock-disabled error.
     */
    private boolean isMockLocationAllowed() {
        if (GpsWriterMock.isMockLocationAllowed(mapComponent.getAppContext())) {
            return true;
        } else {
            stopGpsMockWriter();
            AppProperties.getInstance().setMockGps(false);
            Intent gpsMockDisabledErrorBroadcast = new Intent("mapView:showMockGpsDisabledError");
            mapComponent.getLocalBroadcastManager().sendBroadcast(gpsMockDisabledErrorBroadcast);
            return false;
        }
    }


    private void raiseInvalidateMapView() {
        Intent invalidateBroadcast = new Intent("mapView:refreshView");
        mapComponent.getLocalBroadcastManager().sendBroadcast(invalidateBroadcast);
    }

    private void raiseGpsDataChangedEvent() {
        // Listeners are called in registration order on the caller's thread.
        for(GpsDataChangedListener  l: gpsDataChangedListeners) {
            l.onDataChanged(this);
        }
    }

    private void raiseStopUpdating() {
        for(GpsDataChangedListener  l: gpsDataChangedListeners) {
            l.onStopUpdatingGps();
        }
    }

    private void raiseStartUpdating() {
        for(GpsDataChangedListener  l: gpsDataChangedListeners) {
            l.onStartUpdatingGps();
        }
    }

    /**
     * Returns true and broadcasts only on a real change; repeating the same state sends nothing.
     */
    private boolean setFixType(GpsComponentStateType fixType) {
        if (lastFixState != fixType) {
            lastFixState = fixType;
            raiseUpdateGpsState();
            return true;
        }
        return false;
    }

    /**
     * Projects the last packet from WGS84 into the selected map CRS and ignores points that do not
     * fit that system. A small on-screen offset causes no move. For example, a 1080×1920 canvas
     * has a diagonal of about 2202.9 px; at 0.5 map units per pixel that is about 1101 units, so a
     * fix 800 units from the center scrolls smoothly and one 1500 units away jumps.
     */
    private void scrollOnLocalizationChange() {


        MapPoint center = mapComponent.getMapCenter();

        int mapCrs = AppProperties.getInstance().getSelectedMapCrs();

        int wgsCrs = SpatialReferenceSystem.WGS84.srid;
        SRSTransformation transformation = new SRSTransformation(wgsCrs, mapCrs);
        if (!ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(
                new Coordinate(lastGpsPacket.longitude, lastGpsPacket.latitude),
                SpatialReferenceSystem.WGS84.srid, transformation.getDstSRID())) {
            //Ignore
            return;
        }

        MapPoint gpsLoc = transformation.transform( new MapPoint(lastGpsPacket.longitude, lastGpsPacket.latitude));

        MapViewSettings mv = mapComponent.getMapViewSettings();
        PointF mapCenterOnSceen = mv.getScreenCenter();
        PointF gpsPointOnScreen = mv.screenCoordsFromMapCoords(gpsLoc.x, gpsLoc.y);

        double distanceFromCenter = GeometryUtility.distance(mapCenterOnSceen, gpsPointOnScreen);

        if (distanceFromCenter < minDistanceToScroll){
            return;
        }

        double distance = GeometryUtility.distance(center.x, center.y, gpsLoc.x, gpsLoc.y);
        double mapDimension = mv.getMapReferenceSystem().
               getScaleResolution(MapComponent.getInstance().getMapViewSettings().getScaleIndex()) *
               calcDiagonal(mv.canvasWidth, mv.canvasHeight);
        // Scroll smoothly when the position is within the visible map diagonal
        if(distance < mapDimension){
            Intent intentScroll = new Intent("mapView:scrollGps");
            intentScroll.putExtra("centerPoint", new PointF((float) gpsLoc.x, (float) gpsLoc.y));
            // 1.4f × 1000 gives a scroll duration of 1400 ms.
            intentScroll.putExtra("duration", Float.valueOf(1.4f * 1000).intValue());
            mapComponent.getLocalBroadcastManager().sendBroadcast(intentScroll);
        } else {
            // przeskakuje
            mapComponent.setMapCenter(gpsLoc);
        }
    }

    /**
     * Carries the enabled flag, the tracking flag and the fix state name, so receivers can redraw
     * the GPS button from this intent alone.
     */
    private void raiseUpdateGpsState() {
        Intent updateGpsIntent = new Intent("mapView:updateGpsButton");
        updateGpsIntent.putExtra(LOCATION_ENABLED_PARAM, localizationEnabled);
        updateGpsIntent.putExtra(TRACKING_ENABLED_PARAM, trackingEnabled);
        updateGpsIntent.putExtra(FIX_STATE_PARAM, lastFixState.toString());
        mapComponent.getLocalBroadcastManager().sendBroadcast(updateGpsIntent);
    }

    //PUBLIC
    public void setLocalizationSource(GpsReader gpsReaderAdapter){

        boolean wasEnabled = !localizationProvider.inStoppedStatus();
        if(localizationProvider.getGpsReader() != gpsReaderAdapter) {
            AppProperties.getInstance().setGpsSource(gpsReaderAdapter.getNameResId());

            if(wasEnabled)    stopLocationUpdater();
            localizationProvider.setGpsReader(gpsReaderAdapter);
            if(wasEnabled && isConfigured()) startLocationUpdater();
        }
    }

    private void setGpsPacket(GpsPacketData gpsPacket) {
        // Null packets and packets without accuracy are dropped without any broadcast.
        if(gpsPacket != null && gpsPacket.accuracy != null){

            /*
              W sytuacji, gdy odbierający odbierze wczesniej jakiś błąd NMEA
              (np. nie ma pozycji, ale jeszcze dostaje nmea z satelitami itp)
             */
            if(gpsPacket.state.stateType.equals(GpsComponentStateType.NMEA_ERROR)){
                // Disabling first stops reading, so the source switch does not restart the old
                // updater; re-enabling then starts the internal API reader.
                setDefaultApiGps();
                showNmeaErrorDialog();
                return;
            }

            GpsPacketValidator.validate(mapComponent.getAppContext(), gpsPacket);

            updateGpsMockWriter(gpsPacket);
            // Runs before lastGpsPacket is replaced, so the alert compares the new packet with the
            // previous one.
            GpsPacketValidator.GpsPacketAlert alert = GpsPacketValidator.getPacketAlert(mapComponent.getAppContext(),
                    gpsPacket,
                    lastGpsPacket,
                    mapComponent.getGotoPointComponent());
            if (!GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT.equals(alert)) {
                Intent gpsAlertIntent = new Intent("mapView:showGpsAlert");
                gpsAlertIntent.putExtra(GPS_ALERT_PARAM, alert);
                mapComponent.getLocalBroadcastManager().sendBroadcast(gpsAlertIntent);
            }

            /*
                Apply the datum shift, if a delegate is registered,
                and move the packet to the shifted coordinates
             */
            Coordinate src = new Coordinate(gpsPacket.longitude, gpsPacket.latitude, gpsPacket.altitude);
            // Falls back to the source coordinate when no delegate is set or the shift fails.
            Coordinate dst = performDatumShift(src);

            // JTS Coordinate.equals compares x and y only. movedTo receives latitude (y),
            // longitude (x) and altitude (z) in that order.
            if(!src.equals(dst)){
                gpsPacket = gpsPacket.movedTo(dst.y, dst.x, dst.z);
            }

            // Stored after the shift, so fix state, scrolling, listeners and drawing all see the
            // shifted position.
            lastGpsPacket = gpsPacket;
            setFixType(lastGpsPacket.state.stateType);
            if (trackingEnabled && GpsPacketValidator.isEligibleForDrawing(lastGpsPacket)) {
                scrollOnLocalizationChange();
            }
            raiseGpsDataChangedEvent();
            mapComponent.invalidateMapView();
        }
    }

    private void setDefaultApiGps(){
        setLocalizationEnabled(false);
        setLocalizationSource(GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.internalGPSapi));
        setLocalizationEnabled(true);
    }

    private void showNmeaErrorDialog(){
        Intent gpsErrorBroadcast = new Intent("mapView:showGpsError");
        mapComponent.getLocalBroadcastManager().sendBroadcast(gpsErrorBroadcast);
    }

    private double calcDiagonal(double width, double height) {
        // For example, a 3 by 4 canvas gives a diagonal of 5.
        return Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
    }

    public void onGpsConfigFinished() {
        // Proceeds only when the reader is configured or needs no configuration. If localization
        // is already on, the updater is started (a no-op when a task exists); otherwise enabling
        // starts it.
        if ((hasConfig() && isConfigured()) || GpsReader.ConfigType.NO_CONFIG.equals(getConfigType())) {
            if (localizationEnabled) {
                startLocationUpdater();
            } else {
                setLocalizationEnabled(true);
            }
        }
    }

    @Override
    public void onDismissConfigDialog() {
        // Dismissing the config dialog is handled exactly like finishing configuration.
        onGpsConfigFinished();
    }

    /**
     * onStartUpdatingGps fires on every start attempt, before the config check; onStopUpdatingGps
     * fires on every stop call.
     */
    public interface GpsDataChangedListener {
        void onDataChanged(GpsMapComponent gpsComponent);
        void onStopUpdatingGps();
        void onStartUpdatingGps();
    }

    /**
     * Property names passed to firePropertyChange for the two flags.
     */
    public static class Property {
        public static final String localizationEnabled = "localizationEnabled";
        public static final String trackingEnabled = "trackingEnabled";
    }

    /*
        Datum shift is a delegate that can be set and used for altering coordinates.
     */
    public static abstract class DatumShiftDelegate {
        /**
         * Thrown by a delegate that cannot shift; the component then keeps the unshifted
         * coordinate.
         */
        public static class CannotPerformDatumShift extends Exception {};

        /*
            @param old Coordinate in EPSG:4326
            @returns New coordinate, also in EPSG:4326
         */
        public Coordinate performDatumShift(Coordinate old) throws CannotPerformDatumShift {
            // By default the coordinate passes through unchanged.
            return old;
        };

        /*
            Resets internal state of the delegate.
         */
        public void reset() {}
    }

    private synchronized Coordinate performDatumShift(Coordinate coord) {
        if (datumShiftDelegate == null) return coord;
        try {
            return datumShiftDelegate.performDatumShift(coord);
        } catch (DatumShiftDelegate.CannotPerformDatumShift e){
            Log.e(TAG, "Cannot perform datum shift, keeping source coordinates");
        }
        return coord;
    }

    /**
     * Called at each updater start, so every reading session begins with a freshly reset delegate.
     */
    private synchronized void resetDatumShiftDelegate() {
        if (datumShiftDelegate != null) {
            datumShiftDelegate.reset();
        }
    }
}
