/*
 * Keeps a GPS fix info panel on the map in step with GPS data. When the panel setting is on and
 * the GPS component factory reports the panel available, a listener is registered. Each data
 * change rebuilds the shared GpsFixInfoModel from the latest packet and adds it to the info panel
 * manager the first time, updating it afterwards. Starting GPS updates shows a placeholder built
 * from an empty packet, and stopping or recycling removes the panel through a post to the map
 * view.
 */
package pl.com.norveno.android.mapview.drawings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.infopanels.models.GpsFixInfoModel;

public class GpsFixInfoPanel implements Recyclable {
    private boolean isRecycled = false;
    /**
     * Read at construction and read again on every GPS start, so a changed setting applies from
     * the next start.
     */
    private boolean showSpeed = false;
    private final GpsMapComponent gpsMapComponent;

    public GpsFixInfoPanel(MapViewBase mapView, GpsMapComponent gpsMapComponent) {
        this.gpsMapComponent = gpsMapComponent;

        this.mapView = mapView;
        this.showSpeed = AppProperties.getInstance().getGpsSpeedInfoPanelVisibility();

        if (AppProperties.getInstance().getGpsInfoPanelVisibility()) {
            if (GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
                // The listener field is initialized before the constructor body runs, and mapView
                // is assigned above, so triggering the listener right away is valid.
                gpsMapComponent.registerGpsDataChangedListener(gpsChangeListener);
                // If localization is already running, the start handler is invoked directly to
                // show the placeholder panel at once.
                if(gpsMapComponent.isLocalizationEnabled()) {
                    gpsChangeListener.onStartUpdatingGps();
                }
            }
        }
    }

    public void clearPanel() {
        if (gpsFixInfo != null) {
            // Removal runs later through post, so gpsFixInfo stays non-null, and in use, until the
            // runnable executes.
            mapView.post(new Runnable() {

                @Override
                public void run() {
                    mapView.getInfoPanelManager().removePanel(gpsFixInfo);
                    gpsFixInfo = null;
                }
            });
        }
    }

    private GpsFixInfoModel gpsFixInfo;

    private final MapViewBase mapView;

    private void prepareGpsStatusString(GpsPacketData replyDataPacket) {
        if ( replyDataPacket == null ) {
            // No packet yet: show a "not searching" placeholder state
            GpsPacketData tmpGpsPacketData = new GpsPacketData(
                    new GpsComponentState(
                            GpsComponentStateType.NOT_SEARCHING,
                            GpsComponentStateType.NOT_SEARCHING.toString() ), 0, 0, 0, 0,  new NmeaAccuracy(0.0), 0f, 0f,
                    new ArrayList<Satellite>(), 0, 0);
            replyDataPacket = tmpGpsPacketData;
        }
        if (gpsFixInfo == null) {
            gpsFixInfo = new GpsFixInfoModel();
        }

        // Without accuracy data the model keeps its previous accuracy values.
        if(replyDataPacket.accuracy != null) {
            gpsFixInfo.setAllValues(replyDataPacket.accuracy.getAllValues());
        }

        // With no H RMS value the closed title falls back to the same text used for the opened
        // title.
        if (StringUtils.isNullOrEmpty(gpsFixInfo.getHrms())) {
            gpsFixInfo.setTitleClosed(mapView.getResources().getString(R.string.gps_fix_title_opened_info_format));
        } else {
            // Set title, dropping the redundant "H RMS: " prefix.
            gpsFixInfo.setTitleClosed(String.format(mapView.getResources().getString(R.string.gps_fix_title_closed_info_format),
                    gpsFixInfo.getHrms().replace("H RMS: ", "")));
        }

        gpsFixInfo.setTitleOpened(mapView.getResources().getString(R.string.gps_fix_title_opened_info_format));
        appendGeneralStatus(replyDataPacket);
        if(showSpeed) {
            appendSpeed(replyDataPacket);
        }
        appendSatsStatus(replyDataPacket);
        appendPositionStatus(replyDataPacket);
        appendOutOfGeoidFileRange(replyDataPacket);
    }
    
    private void appendSpeed(GpsPacketData replyDataPacket) {
        // Locale.ENGLISH forces a dot separator; a speed of 12.34 gives "Speed: 12.3 km/h".
        gpsFixInfo.setSpeed("Speed: " + String.format(Locale.ENGLISH, "%.01f km/h", replyDataPacket.speed));
    }

    private GpsMapComponent.GpsDataChangedListener gpsChangeListener = new GpsMapComponent.GpsDataChangedListener() {

        @Override
        public void onDataChanged(GpsMapComponent gpsComponent) {
            // prepareGpsStatusString runs before addInfoPanel because it creates the model when it
            // is null.
            GpsPacketData replyDataPacket = gpsComponent.getLastGpsPacket();
            if (gpsFixInfo == null) {
                prepareGpsStatusString(replyDataPacket);
                mapView.getInfoPanelManager().addInfoPanel(gpsFixInfo);
            } else {
                prepareGpsStatusString(replyDataPacket);
                mapView.getInfoPanelManager().updateInfoPanel(gpsFixInfo);
            }
        }

        @Override
        public void onStopUpdatingGps() {
            clearPanel();
        }

        @Override
        public void onStartUpdatingGps() {
            showSpeed = AppProperties.getInstance().getGpsSpeedInfoPanelVisibility();
            if (gpsFixInfo == null) {
                // Passing null makes prepareGpsStatusString substitute the NOT_SEARCHING
                // placeholder packet.
                prepareGpsStatusString(null);
                mapView.getInfoPanelManager().addInfoPanel(gpsFixInfo);
            } else {
                prepareGpsStatusString(null);
                mapView.getInfoPanelManager().updateInfoPanel(gpsFixInfo);
            }
        }
    };

    private void appendGeneralStatus(GpsPacketData replyDataPacket) {
        if (replyDataPacket.state != null) {
            if (replyDataPacket.state.exactState != null) {
                gpsFixInfo.setState(replyDataPacket.state.exactState);
            }
        }
    }

    private void appendPositionStatus(GpsPacketData replyDataPacket) {
        // Only advanced packets carry DGPS age and bytes read from base; other packets leave these
        // fields as they were.
        if (replyDataPacket instanceof GpsAdvancedPacketData) {
            GpsAdvancedPacketData advancedData = (GpsAdvancedPacketData) replyDataPacket;
            gpsFixInfo.setAge("Age: " + String.format(Locale.ENGLISH, "%.1f", advancedData.dgpsAge) + "s");
            gpsFixInfo.setRxb("RXB: " + SizePresenter.humanReadableByteCount(advancedData.bytesReadFromBase));
        }
    }

    private void appendSatsStatus(GpsPacketData replyDataPacket) {
        if(replyDataPacket.deviceSats != null) {
            int fixedSatelliteCount = getFixedSatelliteCount(replyDataPacket.deviceSats);
            // For example 9 of 12 satellites in fix gives "SATS: 9/12"; the placeholder packet
            // gives "SATS: 0/0".
            gpsFixInfo.setSats("SATS: " + fixedSatelliteCount + "/" + replyDataPacket.deviceSats.size());
        }
    }

    private void appendOutOfGeoidFileRange(GpsPacketData replyDataPacket) {
        // The out-of-range message appears only when ondulation equals -999.99 exactly; any other
        // value clears it.
        if (replyDataPacket.ondulation == -999.99) {
            gpsFixInfo.setOutOfGeoidFileRange(mapView.getResources().getString(R.string.out_of_geoid_file_range));
        } else {
            gpsFixInfo.setOutOfGeoidFileRange("");
        }
    }
    
    /**
     * Counts satellites whose inFix flag is set; an empty list gives 0.
     */
    private int getFixedSatelliteCount(List<Satellite> sats) {
        int count = 0;
        for(Satellite s : sats) {
            if(s.inFix) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }

    @Override
    public void recycle() {
        clearPanel();
        // Unregistering stops further updates from recreating the panel; the posted removal itself
        // may still run after recycle returns.
        gpsMapComponent.unregisterGpsDataChangedListener(gpsChangeListener);
        isRecycled = true;
    }
}
