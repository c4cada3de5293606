/*
 * Shows directions to one goto target passed in as a Parcelable extra, using text labels for GPS
 * status, distance and bearing plus an arrow view. GPS fixes arrive through onDataChanged and pass
 * through updateDestination, which feeds both setLabeledViews and the arrow. Compass headings from
 * OrientationSensorComponent go straight to the arrow through onOrientationChanged. Both sources
 * are subscribed in onResume and released in onPause, so updates flow only while the screen is in
 * the foreground. The target survives recreation because it is written back into the saved state.
 */
package pl.com.norveno.android.libs.mlas.activities.directions;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class GotoDirectionsActivity extends AppCompatActivity implements GpsMapComponent.GpsDataChangedListener, OrientationSensorComponent.OrientationSensorFeedback {

    /**
     * The same key names the launching Intent extra and the saved-instance Bundle entry, so either
     * source is read with one name.
     */
    public final static String GOTO_OBJECT = "goto_object";

    private MapComponent mapComponent;
    private MLasGotoObject gotoObject;
    private TextView gotoDirectionsDistance;
    private TextView gotoDirectionsAzimuth;
    private TextView gotoDirectionsGpsStatus;
    private GotoDirectionsArrowView gotoDirectionsArrow;
    private OrientationSensorComponent orientationSensorComponent;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goto_directions);

        // Validate
        if (getIntent().getExtras() == null) {
            // Without extras there is no target; finishing here keeps the later lookups from
            // dereferencing a null Bundle.
            Toast.makeText(this, "No GoTo", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Restore or initialize new state
        MLasGotoObject tempGotoObject;
        // A recreated activity prefers its saved copy over the original Intent.
        if (savedInstanceState == null)
            tempGotoObject = getIntent().getExtras().getParcelable(GOTO_OBJECT);
        else
            tempGotoObject = savedInstanceState.getParcelable(GOTO_OBJECT);

        // A missing extra, or one that is not a MLasGotoObject, yields null and takes the same
        // toast-and-finish path.
        if (tempGotoObject == null) {
            Toast.makeText(this, "No GoTo", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        gotoObject = tempGotoObject;

        // Update title
        setTitle(gotoObject.description);

        // Initialize
        mapComponent = MapComponent.getInstance();
        // The activity itself receives the azimuth callbacks; the sensors are not started until
        // onResume.
        orientationSensorComponent = new OrientationSensorComponent(this, this);

        gotoDirectionsDistance = findViewById(R.id.goto_directions_distance);
        gotoDirectionsAzimuth = findViewById(R.id.goto_directions_azimuth);
        gotoDirectionsGpsStatus = findViewById(R.id.goto_directions_gps_status);
        gotoDirectionsArrow = findViewById(R.id.goto_directions_arrow);
        // Seeds the labels with distance "0" and 0° azimuth before any fix arrives; the status
        // text stays empty.
        setLabeledViews(null, "0", 0.0);
    }

    private void setLabeledViews(String statusText, String distanceText, double azimuth) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so GPS callbacks can call this from any thread.
        runOnUiThread(() -> {
            gotoDirectionsGpsStatus.setText(statusText);
            gotoDirectionsAzimuth.setText(getString(R.string.goto_point_tool_azimuth_info_format, azimuth));
            gotoDirectionsDistance.setText(getString(R.string.goto_point_tool_distance_info_format, distanceText));
        });
    }

    @Override protected void onResume() {
        // Registration here and removal in onPause must stay paired so the listener is attached
        // only while the activity is resumed.
        mapComponent.getGpsComponent().registerGpsDataChangedListener(this);
        super.onResume();
        orientationSensorComponent.startComponent();
    }

    @Override
    protected void onPause() {
        mapComponent.getGpsComponent().unregisterGpsDataChangedListener(this);
        super.onPause();
        orientationSensorComponent.stopComponent();
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(GOTO_OBJECT, gotoObject);
    }

    @Override public void onDataChanged(GpsMapComponent gpsMapComponent) {
        // Only the latest packet is read; a null packet leaves the screen unchanged.
        GpsPacketData packetData = gpsMapComponent.getLastGpsPacket();
        if (packetData != null)
            updateDestination(packetData);
    }

    private void updateDestination(GpsPacketData gpsPacket) {
        // The status text is built whether or not the fix is usable, so the user can still see the
        // receiver state while no arrow is drawn.
        String gpsStatus = GotoDirectionsGpsPacketHelper.createGpsStatusText(mapComponent.getGpsComponent().isLocalizationEnabled(), gpsPacket);

        if (GpsPacketValidator.isEligibleForDrawing(gpsPacket)) {
            // JTS Coordinate order is x = longitude, y = latitude.
            Coordinate gpsCoordinate = new Coordinate(gpsPacket.longitude, gpsPacket.latitude);
            // The destination is requested again on each fix, given the current position as a
            // point.
            Coordinate gotoPoint = gotoObject.getDestinationPoint(JtsGeometryHelper.createPoint(gpsCoordinate.x, gpsCoordinate.y));

            // The bearing is treated as radians and converted with Math.toDegrees for display; the
            // distance is formatted as meters.
            DistanceBearing distanceBearing = MeasureHelper.calcAzimuthAndDistance(gotoPoint, gpsCoordinate);
            setLabeledViews(gpsStatus,
                    MeasureHelper.getLengthWithUnit(this, distanceBearing.distance, LengthUnits.METER),
                    Math.toDegrees(distanceBearing.bearing));

            gotoDirectionsArrow.updateAzimuthAndDistance(gotoObject, distanceBearing);
        } else {
            setLabeledViews(gpsStatus, "0", 0.0);
            // Passing a null goto object makes the arrow view show its waiting message instead of
            // an arrow.
            gotoDirectionsArrow.updateAzimuthAndDistance(null, new DistanceBearing(0, 0));
        }
    }

    @Override public void onStartUpdatingGps() {

    }

    @Override public void onStopUpdatingGps() {

    }

    @Override public void onOrientationChanged(double azimuth) {
        // The azimuth arrives in degrees, already low-pass filtered and averaged by the sensor
        // component.
        gotoDirectionsArrow.updateOrientation(azimuth);
    }

}
