/*
 * Shows the latest GPS packet as three text blocks: receiver status (accuracy, correction age,
 * bytes from base, fixed satellite count, GPS time), position (optional project coordinates,
 * latitude, longitude, height type, speed, bearing) and the exact fix state. onDataChanged drives
 * everything while isReady is set between onResume and onPause. It colours the blocks red for a
 * null or invalid packet, then fills them through updateGpsInfo and updatePositionInfo. The
 * GPS-active flag comes from saved state or arguments, and an off flag swaps the loading view for
 * an error view. After the first packet, the status views become visible and the loading view is
 * hidden.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GeoidsHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GpsStatusTextFragment extends Fragment implements GpsMapComponent.GpsDataChangedListener,
        View.OnClickListener {

    /**
     * Bundle key read in onCreateView; this fragment itself never writes it to saved state.
     */
    public static final String GPS_ACTIVE = "gpsActive";
    private TextView gpsStatus;

    private TextView positionStatus;

    private TextView fixStatus;

    private int statusTextColor;

    private int infoTextColor;

    private int invalidTextColor;

    private boolean isReady;

    private View infoView;

    private boolean loadingData;

    private View loadingView;

    /**
     * The pattern has no time zone set, so GPS time is printed in the device's default zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_gps_text_status, container, false);
        loadingView = view.findViewById(R.id.loading_view);
        infoView = view.findViewById(R.id.status_text);

        loadingData = true;

        gpsStatus = view.findViewById(R.id.gps_info);
        positionStatus = view.findViewById(R.id.position_info);
        fixStatus = view.findViewById(R.id.fix_info);

        // The layout's own colours are captured so that valid data can restore them after an
        // invalid packet has turned the text red.
        statusTextColor = gpsStatus.getCurrentTextColor();
        infoTextColor = positionStatus.getCurrentTextColor();
        invalidTextColor = Color.RED;

        view.findViewById(R.id.close).setOnClickListener(this);

        setRetainInstance(true);

        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        boolean gpsActive = savedInstanceState.getBoolean(GPS_ACTIVE, true);

        if (!gpsActive)
            setGpsDisabled(view);
        return view;
    }

    private void setGpsDisabled(View view) {
        loadingView.setVisibility(View.GONE);
        view.findViewById(R.id.no_gps_error).setVisibility(View.VISIBLE);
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

    @Override
    public void onDataChanged(GpsMapComponent gpsMapComponent) {
        if (isReady) {
            GpsPacketData lastGpsPacket = gpsMapComponent.getLastGpsPacket();
            // A packet counts as bad when it is missing or when its isValid flag is false; the
            // text is still refreshed, and both update methods do nothing on null, which keeps the
            // previous text.
            if (lastGpsPacket == null || !lastGpsPacket.isValid) {
                gpsStatus.setTextColor(invalidTextColor);
                positionStatus.setTextColor(invalidTextColor);
                fixStatus.setTextColor(invalidTextColor);
            } else {
                gpsStatus.setTextColor(statusTextColor);
                positionStatus.setTextColor(infoTextColor);
                fixStatus.setTextColor(infoTextColor);
            }
            updateGpsInfo(lastGpsPacket);
            updatePositionInfo(gpsMapComponent, lastGpsPacket);

            // Runs once: the first call after creation, whether or not the data is valid, reveals
            // the status views and hides the loading view on the UI thread.
            if (loadingData) {
                loadingData = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoView.setVisibility(View.VISIBLE);
                        fixStatus.setVisibility(View.VISIBLE);

                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                    }
                });
            }
        }

    }

    private void updatePositionInfo(GpsMapComponent gpsMapComponent, GpsPacketData lastGpsPacket) {
        if(lastGpsPacket != null) {
            StringBuilder positionInfo = new StringBuilder();
            // Projected X and Y are shown only when the project EPSG differs from WGS84; the point
            // is built as longitude then latitude and transformed from WGS84 into the project
            // system.
            int projectEpsg = AppProperties.getInstance().getProjectEpsg();
            if(projectEpsg != SpatialReferenceSystem.WGS84.srid) {
                SRSTransformation transformator = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, projectEpsg);
                MapPoint projectPoint = transformator.transform(new MapPoint(lastGpsPacket.longitude, lastGpsPacket.latitude));
                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
                positionInfo.append("X: ").append(String.format(Locale.ENGLISH, "%.2f", projectPoint.x));
                positionInfo.append("\nY: ").append(String.format(Locale.ENGLISH, "%.2f", projectPoint.y));
                positionInfo.append("\n\n");
            }
            positionInfo.append("Latitude: ").append(String.format(Locale.ENGLISH, "%.8f", lastGpsPacket.latitude));
            positionInfo.append("\nLongitude: ").append(String.format(Locale.ENGLISH, "%.8f", lastGpsPacket.longitude));
            positionInfo.append("\nAltitude: ").append(String.format(Locale.ENGLISH, "%.4f", lastGpsPacket.altitude));

            // The first entry of the geoids array is the name compared with the loaded geoid type
            // to tell ellipsoidal heights from orthometric ones.
            String ellipsoidalGeoid = getContext().getApplicationContext().getResources().getStringArray(pl.com.norveno.android.libs.gps.R.array.geoids)[0];

            // The three branches cover all four combinations of loaded type and ondulation, so
            // exactly one height label is appended; for example, a non-ellipsoidal geoid with
            // ondulation 31.5 gives "(Orthometric)" and "Geoid height: 31.5000", followed by the
            // geoid type in brackets.
            if(ellipsoidalGeoid.equals(GeoidsHelper.getCurrentLoadedGeoidType()) && lastGpsPacket.ondulation == 0){
                // Ellipsoidal
                positionInfo.append(" (Ellipsoidal)");
            }

            else if((ellipsoidalGeoid.equals(GeoidsHelper.getCurrentLoadedGeoidType()) && lastGpsPacket.ondulation != 0) || (!ellipsoidalGeoid.equals(GeoidsHelper.getCurrentLoadedGeoidType()) && lastGpsPacket.ondulation != -999.99)){
                // Orthometric with known geoid height
                positionInfo.append(" (Orthometric)").append("\n\nGeoid height: ").append(String.format(Locale.ENGLISH, "%.4f", lastGpsPacket.ondulation));
                positionInfo.append("\n(").append(GeoidsHelper.getCurrentLoadedGeoidType()).append(")");
            }

            else if(!ellipsoidalGeoid.equals(GeoidsHelper.getCurrentLoadedGeoidType()) && lastGpsPacket.ondulation == -999.99){
                // Orthometric, geoid height unknown
                positionInfo.append(" (Orthometric)").append("\n\nGeoid height: ").append("---");
                positionInfo.append("\n(").append(GeoidsHelper.getCurrentLoadedGeoidType()).append(")");
            }

            // Speed is printed with one decimal and a km/h label; bearing is a boxed value and
            // appears only when present.
            positionInfo.append("\n\nSpeed: ").append(String.format(Locale.ENGLISH, "%.01f km/h", lastGpsPacket.speed));
            if(lastGpsPacket.bearing != null)
                positionInfo.append("\nBearing: ").append(String.format(Locale.ENGLISH, "%.01f", lastGpsPacket.bearing));
            positionStatus.setText(positionInfo.toString());
        }
    }

    private void updateGpsInfo(final GpsPacketData lastData) {
        if (lastData == null)
            return;

        String accuracy;
        // RMS accuracy uses its detailed string, other accuracy types use their plain string, and
        // a missing accuracy shows "-.-"; an empty string adds nothing.
        if (lastData.accuracy != null) {
            if (lastData.accuracy instanceof RMSAccuracy)
                accuracy = ((RMSAccuracy) lastData.accuracy)
                        .getDetailedString();
            else
                accuracy = lastData.accuracy.getString();
        } else
            accuracy = "-.-";

        // Fix state goes to its own view here, separate from the builder that becomes the status
        // text.
        appendGeneralStatus(lastData);

        StringBuilder gpsStatusSB = new StringBuilder();
        if (!TextUtils.isEmpty(accuracy))
            gpsStatusSB.append(accuracy);

        appendPositionStatus(lastData, gpsStatusSB);

        // Shows the fixed count over the total count, so 7 of 10 satellites in fix reads "SATS:
        // 7/10" and a null list reads "0/0"; locationTime is passed to Date as milliseconds since
        // the epoch.
        final String infoString = gpsStatusSB
                .append("\nSATS: ")
                .append(getFixedSatelliteCount(lastData.deviceSats))
                .append("/")
                .append(lastData.deviceSats == null ? 0
                        : lastData.deviceSats.size()).append("\nGPS Time: ").append(dateFormat.format(new Date(lastData.locationTime))).toString();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gpsStatus.setText(infoString);
            }
        });
    }

    /**
     * Counts only satellites flagged inFix; a null list counts as zero.
     */
    private int getFixedSatelliteCount(List<Satellite> sattelites) {
        if (sattelites == null)
            return 0;

        int sats = 0;
        for (Satellite s : sattelites)
            if (s.inFix)
                sats++;
        return sats;
    }

    private void appendGeneralStatus(GpsPacketData lastData) {
        // Leaves the previous fix text when the state or its exact state is null.
        if (lastData.state != null && lastData.state.exactState != null)
            fixStatus.setText(lastData.state.exactState);
    }

    private void appendPositionStatus(GpsPacketData lastData,
            StringBuilder infoSB) {
        // Only advanced packets add the correction age, in seconds with one decimal, and the bytes
        // read from the base as a human-readable size.
        if (lastData instanceof GpsAdvancedPacketData) {
            GpsAdvancedPacketData data = (GpsAdvancedPacketData) lastData;
            infoSB.append("\nAge: ")
                    .append(String.format(Locale.ENGLISH, "%.1f", data.dgpsAge))
                    .append("s").append("\nRXB: ")
                    .append(SizePresenter.humanReadableByteCount(data.bytesReadFromBase));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close)
            getActivity().finish();
    }

}
