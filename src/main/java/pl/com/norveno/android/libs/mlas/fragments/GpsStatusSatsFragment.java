/*
 * Displays satellites from the latest GPS packet as a constellation view, an SNR chart and
 * per-system counts, for either the rover's own satellites or the base's satellites. The mode and
 * a GPS-active flag come from saved state or, on first creation, from the fragment arguments, and
 * are written back in onSaveInstanceState. Updates arrive through onDataChanged and are applied
 * only between onResume and onPause, as tracked by isReady. A loading indicator stays up until the
 * first packet that yields a satellite list, and the close button finishes the hosting activity.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.view.GpsConstellationView;
import pl.com.norveno.android.view.GpsSNRChartView;

public class GpsStatusSatsFragment extends Fragment implements GpsMapComponent.GpsDataChangedListener,
        View.OnClickListener {

    /**
     * Values for satelliteShowingMode; rover mode reads deviceSats from any packet, while base
     * mode reads baseSats and needs an advanced packet.
     */
    public static final int ROVER_SATELLITES = 0;
    public static final int BASE_SATELLITES = 1;
    /**
     * Bundle keys shared by the fragment arguments and the saved state.
     */
    public static final String GPS_ACTIVE = "gpsActive";
    public static final String SATELLITE_SHOWING_MODE = "satelliteShowingMode";

    private static final String DEFAULT_SATS_TEXT = "0";

    private GpsConstellationView constelationView;

    private GpsSNRChartView snrChartView;

    private TextView gpsSatellites;

    private TextView glonassSatellites;

    private TextView beidouSatellites;

    private TextView galileoSatellites;

    private TextView allSatellites;

    /**
     * Set in onResume and cleared in onPause, so onDataChanged ignores packets while the fragment
     * is paused.
     */
    private boolean isReady = false;

    private int satelliteShowingMode;

    private boolean gpsActive;

    /**
     * True until the first usable satellite list arrives, so the loading view is hidden only once.
     */
    private boolean loadingData;

    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_gps_satellite_status, container, false);
        constelationView = (GpsConstellationView) view
                .findViewById(R.id.constelation_view);
        snrChartView = view.findViewById(R.id.snr_chart_view);
        loadingView = view.findViewById(R.id.loading_gps);

        loadingData = true;

        gpsSatellites = view.findViewById(R.id.gps_sats);
        glonassSatellites = view.findViewById(R.id.glonass_sats);
        beidouSatellites = view.findViewById(R.id.beidou_sats);
        galileoSatellites = view.findViewById(R.id.galileo_sats);
        allSatellites = view.findViewById(R.id.all_sats);

        view.findViewById(R.id.close).setOnClickListener(this);

        setRetainInstance(true);
        // With no saved state the arguments are read instead; missing keys default to rover mode
        // and GPS active.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        satelliteShowingMode = savedInstanceState.getInt(SATELLITE_SHOWING_MODE, ROVER_SATELLITES);
        gpsActive = savedInstanceState.getBoolean(GPS_ACTIVE, true);

        // When GPS is off, the loading view is replaced by the error view, and the counters still
        // start at zero.
        if (!gpsActive)
            setGpsDisabled(view);

        gpsSatellites.setText(DEFAULT_SATS_TEXT);
        glonassSatellites.setText(DEFAULT_SATS_TEXT);
        beidouSatellites.setText(DEFAULT_SATS_TEXT);
        galileoSatellites.setText(DEFAULT_SATS_TEXT);
        allSatellites.setText(DEFAULT_SATS_TEXT);
        return view;
    }

    private void setGpsDisabled(View view) {
        loadingView.setVisibility(View.GONE);
        view.findViewById(R.id.no_gps_error).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SATELLITE_SHOWING_MODE, satelliteShowingMode);
        outState.putBoolean(GPS_ACTIVE, gpsActive);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isReady = true;
    }

    @Override
    public void onPause() {
        isReady = false;
        super.onPause();
    }

    @Override
    public void onStartUpdatingGps() {

    }

    @Override
    public void onStopUpdatingGps() {

    }

    /**
     * Counts every entry in the list; anything not GLONASS, BeiDou or Galileo, including a null
     * constellation, is counted as GPS. For 3 GLONASS, 1 Galileo and 2 other satellites, the
     * labels show GPS 2, GLONASS 3, Galileo 1 and all 6.
     */
    private void updateSatelliteSummary(List<Satellite> fixedSateliteList){
        int gpsSats=0;
        int gl=0;
        int bei=0;
        int gal=0;
        int allSats=0;

        for (Satellite satellite : fixedSateliteList) {
            allSats++;
            if (Satellite.Constellation.GLONASS.equals(satellite.constellation))
                gl++;
            else if (Satellite.Constellation.BEIDOU.equals(satellite.constellation))
                bei++;
            else if (Satellite.Constellation.GALILEO.equals(satellite.constellation))
                gal++;
            else
                gpsSats++;
        }

        gpsSatellites.setText(String.valueOf(gpsSats));
        beidouSatellites.setText(String.valueOf(bei));
        galileoSatellites.setText(String.valueOf(gal));
        glonassSatellites.setText(String.valueOf(gl));
        allSatellites.setText(String.valueOf(allSats));
    }

    @Override
    public void onDataChanged(GpsMapComponent gpsMapComponent) {
        if (isReady) {
            GpsPacketData lastGpsPacket = gpsMapComponent.getLastGpsPacket();
            ArrayList<Satellite> sattelites = null;
            // A null packet, or a base-mode packet that is not an advanced packet, leaves the list
            // null, so the views keep their last content.
            if (satelliteShowingMode == BASE_SATELLITES
                    && lastGpsPacket instanceof GpsAdvancedPacketData)
                sattelites = ((GpsAdvancedPacketData) lastGpsPacket).baseSats;
            else if (satelliteShowingMode == ROVER_SATELLITES && lastGpsPacket != null)
                sattelites = lastGpsPacket.deviceSats;

            if (sattelites != null) {
                constelationView.setSattelites(sattelites);
                snrChartView.setSattelites(sattelites);
                updateSatelliteSummary(sattelites);

                if (loadingData) {
                    loadingData = false;
                    // Hiding is posted to the UI thread; the null check skips hiding when the
                    // layout has no loading view.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingView != null)
                                loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close)
            getActivity().finish();
    }

}
