/*
 * Accumulates GPS packets for one averaged survey measurement and reduces them to a single point
 * with metadata. Each packet is stored as a WGS84 coordinate that carries its accuracy, height,
 * satellite and status data. At the end the coordinates are combined in WGS84 and only the result
 * is transformed to the requested SRID, so the target system can be chosen after collection. Each
 * metadata field is averaged separately over the points that carry it, and the status comes from
 * GpsStatusDeterminer. The list and the last packet time survive a Parcel round trip.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.ListOfSurveyCoordinatesWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMethod;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AveragedPoints implements Parcelable {
    private ListOfSurveyCoordinatesWithMeta singlePoints;
    /**
     * Packet location time of the newest stored point. The caller compares it with
     * System.currentTimeMillis() to throttle additions, so it is treated as epoch milliseconds.
     */
    private long timeOfLastPoint;

    /**
     * Starts with the first packet already stored, so an instance built this way always holds at
     * least one point.
     */
    public AveragedPoints(GpsPacketData data) {
        singlePoints = new ListOfSurveyCoordinatesWithMeta();
        addPoint(data);
    }

    public long getTimeOfLastPoint() {
        return timeOfLastPoint;
    }

    public int getNumberOfPoints() {
        return singlePoints.size();
    }

    /**
     * Appends unconditionally, since throttling is left to the caller. The time is overwritten
     * even when the new packet is older than the previous one.
     */
    public void addPoint(GpsPacketData data) {
        singlePoints.add(prepareCoordinateWithMeta(data));
        this.timeOfLastPoint = data.locationTime;
    }

    public SurveyCoordinateWithMeta getAveragePoint(int srid) {
        //liczymy średnią ze współrzędnych WGS84
        Point stalaPlanarnaPoint = JtsGeometryHelper.getAverageFromCoords(singlePoints.getCoordinatesArray());

        //rzutujemy ją z WGS84 do docelowego układu
        SRSTransformation srsTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, srid);
        // Only the single resulting coordinate is transformed and the stored points stay in WGS84,
        // so the target srid can differ between calls.
        Coordinate point = srsTransformation.getTransformation().transform(new Coordinate(stalaPlanarnaPoint.getX(), stalaPlanarnaPoint.getY()));

        return averageGpsMetaParams(point, srid);
    }

    /**
     * Each field is averaged only over points where it is non-null, so a missing value adds to
     * neither the sum nor the divisor. For example, heights null, 100 and 102 give 202 / 2 = 101,
     * not 202 / 3. A field with no values at all stays unset on the result.
     */
    private SurveyCoordinateWithMeta averageGpsMetaParams(Coordinate point, int srid) {
        SurveyCoordinateWithMeta surveyCoordinateWithMeta = new SurveyCoordinateWithMeta(point, srid, AppProperties.getInstance().getProjectEpsg(), SurveyMethod.GPS);
        GpsStatusDeterminer determiner = new GpsStatusDeterminer();

        int fixedSatsSum = 0;
        int fixedNumber = 0;

        float heightSum = 0f;
        int heightNumber = 0;

        float heightOfGeoidSum = 0f;
        int heightOfGeoidNumber = 0;

        float hrmsSum = 0f;
        int hrmsNumber = 0;

        float vrmsSum = 0f;
        int vrmsNumber = 0;

        float pdopSum = 0f;
        int pdopNumber = 0;

        for (SurveyCoordinateWithMeta singlePoint : singlePoints.getList()) {
            if (singlePoint.getFixedSats() != null) {
                fixedSatsSum += singlePoint.getFixedSats();
                ++fixedNumber;
            }
            if (singlePoint.getHeightAboveSeaLevel() != null) {
                heightSum += singlePoint.getHeightAboveSeaLevel();
                ++heightNumber;
            }
            if (singlePoint.getHeightOfGeoid() != null) {
                heightOfGeoidSum += singlePoint.getHeightOfGeoid();
                ++heightOfGeoidNumber;
            }
            if (singlePoint.getHrms() != null) {
                hrmsSum += singlePoint.getHrms();
                ++hrmsNumber;
            }
            if (singlePoint.getVrms() != null) {
                vrmsSum += singlePoint.getVrms();
                ++vrmsNumber;
            }
            if (singlePoint.getPdop() != null) {
                pdopSum += singlePoint.getPdop();
                ++pdopNumber;
            }
            // Every point's status is fed in, so the result reports the weakest status seen rather
            // than the newest.
            determiner.processStatus(singlePoint.getGpsStatus());
        }

        if (fixedNumber > 0) {
            // Satellite counts are rounded up: fixed counts 7 and 8 give ceil(15 / 2.0) = 8. The
            // cast to double keeps the division from truncating to 7 first.
            surveyCoordinateWithMeta.setFixedSats((int) Math.ceil((double) fixedSatsSum / fixedNumber));
        }
        if (heightNumber > 0) {
            surveyCoordinateWithMeta.setHeightAboveSeaLevel(heightSum / heightNumber);
        }
        if (heightOfGeoidNumber > 0) {
            surveyCoordinateWithMeta.setHeightOfGeoid(heightOfGeoidSum / heightOfGeoidNumber);
        }
        if (hrmsNumber > 0) {
            surveyCoordinateWithMeta.setHrms(hrmsSum / hrmsNumber);
        }
        if (vrmsNumber > 0) {
            surveyCoordinateWithMeta.setVrms(vrmsSum / vrmsNumber);
        }
        if (pdopNumber > 0) {
            surveyCoordinateWithMeta.setPdop(pdopSum / pdopNumber);
        }
        // getLastGpsStatus() returns null when no point had a status; the status then stays unset.
        if (determiner.getLastGpsStatus() != null) {
            surveyCoordinateWithMeta.setGpsStatus(determiner.getLastGpsStatus().toString());
        }

        return surveyCoordinateWithMeta;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order must match the Parcel constructor, which reads the list first and then the
        // long.
        parcel.writeParcelable(singlePoints, i);
        parcel.writeLong(timeOfLastPoint);
    }

    public static final Parcelable.Creator<AveragedPoints> CREATOR = new Creator<AveragedPoints>() {

        @Override
        public AveragedPoints[] newArray(int size) {
            return new AveragedPoints[size];
        }

        @Override
        public AveragedPoints createFromParcel(Parcel source) {
            return new AveragedPoints(source);
        }
    };

    public AveragedPoints(Parcel parcel) {
        // Uses the list class's own loader so the nested Parcelable can be resolved.
        this.singlePoints = parcel.readParcelable(ListOfSurveyCoordinatesWithMeta.class.getClassLoader());
        this.timeOfLastPoint = parcel.readLong();
    }

    /**
     * Stores the packet without projection, in WGS84 with x as longitude and y as latitude,
     * because averaging happens before any transform.
     */
    private SurveyCoordinateWithMeta prepareCoordinateWithMeta(GpsPacketData data) {

        Coordinate point = new Coordinate(data.longitude, data.latitude);

        SurveyCoordinateWithMeta surveyCoordinateWithMeta = new SurveyCoordinateWithMeta(point, SpatialReferenceSystem.WGS84.srid, AppProperties.getInstance().getProjectEpsg(), SurveyMethod.GPS);

        // HRMS and VRMS exist only for RMSAccuracy packets. For other packets they stay null and
        // are then skipped when averaging, while PDOP is always set.
        if (data.accuracy instanceof RMSAccuracy) {
            float vrms = (float) ((RMSAccuracy) data.accuracy).getVRMS();
            float hrms = (float) ((RMSAccuracy) data.accuracy).getHRMS();

            surveyCoordinateWithMeta.setVrms(vrms);
            surveyCoordinateWithMeta.setHrms(hrms);
        }
        float pdop = (float) data.accuracy.getValueInPdop();

        surveyCoordinateWithMeta.setPdop(pdop);
        surveyCoordinateWithMeta.setHeightAboveSeaLevel((float) data.altitude);
        if (data.state != null && data.state.exactState != null) {
            surveyCoordinateWithMeta.setGpsStatus(data.state.exactState);
        }

        // Counts only satellites flagged inFix: with 10 listed and 6 in fix, 6 is stored.
        int fixed = 0;
        for (Satellite s : data.deviceSats) {
            if (s.inFix) {
                fixed++;
            }
        }
        surveyCoordinateWithMeta.setFixedSats(fixed);
        surveyCoordinateWithMeta.setHeightOfGeoid((float) data.ondulation);

        return surveyCoordinateWithMeta;
    }
}
