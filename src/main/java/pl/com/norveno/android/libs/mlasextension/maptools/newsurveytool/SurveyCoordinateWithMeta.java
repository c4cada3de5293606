/*
 * Holds one surveyed point together with its GPS quality metadata and the survey methods that
 * produced it, and passes it between Android components as a Parcelable. The point is kept in its
 * own SRID (coordinateSrid). projectSrid, fixed at construction or unparceling, is the target for
 * getxProject and getyProject, while getLongitude and getLatitude always target WGS84. Each
 * projected getter reprojects on demand with a fresh SRSTransformation unless the SRIDs already
 * match, so nothing cached goes stale when setCoordinate replaces the point. writeToParcel and the
 * Parcel constructor must write and read the fields in exactly the same order.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.GpsStatus;

public class SurveyCoordinateWithMeta implements Parcelable {
    /**
     * Only x and y survive parceling; a z value is not written and is lost.
     */
    private Coordinate coordinate;
    /**
     * Changed only together with coordinate, so the SRID always describes the stored point.
     */
    private int coordinateSrid;
    /**
     * Target SRID for getxProject and getyProject; no setter changes it after construction.
     */
    private int projectSrid;
    private GpsStatus gpsStatus;

    /**
     * These nullable metrics use null for "not measured", and the parcel carries a presence byte
     * for each one.
     */
    private Float heightAboveSeaLevel;
    private Float heightOfGeoid;
    private Float pdop;
    private Float hrms;
    private Float vrms;

    private Integer fixedSats;

    private ArrayList<SurveyMethod> surveyMethods;

    /**
     * Metadata fields and gpsStatus start null. The varargs methods are copied into a new list, so
     * passing none gives an empty list rather than null.
     */
    public SurveyCoordinateWithMeta(final Coordinate coordinate, final int coordinateSrid, final int projectSrid, final SurveyMethod... methods) {
        this.coordinateSrid = coordinateSrid;
        this.projectSrid = projectSrid;
        this.coordinate = coordinate;
        surveyMethods = new ArrayList<>(Arrays.asList(methods));
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(final Coordinate coordinate, final int srid) {
        coordinateSrid = srid;
        this.coordinate = coordinate;
    }

    public GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(final GpsStatus gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    /**
     * A null name leaves the current status unchanged instead of clearing it; any other name is
     * looked up through findStatus.
     */
    public void setGpsStatus(final String gpsStatus) {
        if (gpsStatus != null) {
            this.gpsStatus = GpsStatus.findStatus(gpsStatus);
        }
    }

    public Float getHeightAboveSeaLevel() {
        // The stored value is kept as given. The getter passes it through roundToDecimalPlaces
        // with 4 places, and null stays null.
        return heightAboveSeaLevel == null ? null : NumberUtils.roundToDecimalPlaces(heightAboveSeaLevel, 4);
    }

    public void setHeightAboveSeaLevel(final Float heightAboveSeaLevel) {
        this.heightAboveSeaLevel = heightAboveSeaLevel;
    }

    public Float getHeightOfGeoid() {
        return heightOfGeoid == null ? null : NumberUtils.roundToDecimalPlaces(heightOfGeoid, 4);
    }

    public void setHeightOfGeoid(final Float heightOfGeoid) {
        this.heightOfGeoid = heightOfGeoid;
    }

    /**
     * Returns x in projectSrid. When the SRIDs match, no transformation is built; otherwise a new
     * SRSTransformation is created on every call. It uses 8 places for a WGS84 project, where
     * values are degrees, and 2 places for any other SRID. For example, x=500123.456789 in a
     * non-WGS84 project is passed to roundToDecimalPlaces with 2.
     */
    public double getxProject() {
        if (coordinateSrid == projectSrid) {
            return NumberUtils.roundToDecimalPlaces(coordinate.x, projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
        } else {
            SRSTransformation srsTransformation = new SRSTransformation(coordinateSrid, projectSrid);
            Coordinate projectedCoordinate = srsTransformation.transform(coordinate);
            return NumberUtils.roundToDecimalPlaces(projectedCoordinate.x, projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
        }
    }

    /**
     * Mirror of getxProject for y. Reading both values transforms the same point twice.
     */
    public double getyProject() {
        if (coordinateSrid == projectSrid) {
            return NumberUtils.roundToDecimalPlaces(coordinate.y, projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
        } else {
            SRSTransformation srsTransformation = new SRSTransformation(coordinateSrid, projectSrid);
            Coordinate projectedCoordinate = srsTransformation.transform(coordinate);
            return NumberUtils.roundToDecimalPlaces(projectedCoordinate.y, projectSrid != SpatialReferenceSystem.WGS84.srid ? 2 : 8);
        }
    }

    /**
     * Always yields WGS84 x with 8 places. It transforms from coordinateSrid unless that is
     * already WGS84, and unlike getxProject it ignores projectSrid.
     */
    public double getLongitude() {
        if (coordinateSrid == SpatialReferenceSystem.WGS84.srid) {
            return NumberUtils.roundToDecimalPlaces(coordinate.x, 8);
        } else {
            SRSTransformation srsTransformation = new SRSTransformation(coordinateSrid, SpatialReferenceSystem.WGS84.srid);
            Coordinate projectedCoordinate = srsTransformation.transform(coordinate);
            return NumberUtils.roundToDecimalPlaces(projectedCoordinate.x, 8);
        }
    }

    /**
     * Same as getLongitude, but for y.
     */
    public double getLatitude() {
        if (coordinateSrid == SpatialReferenceSystem.WGS84.srid) {
            return NumberUtils.roundToDecimalPlaces(coordinate.y, 8);
        } else {
            SRSTransformation srsTransformation = new SRSTransformation(coordinateSrid, SpatialReferenceSystem.WGS84.srid);
            Coordinate projectedCoordinate = srsTransformation.transform(coordinate);
            return NumberUtils.roundToDecimalPlaces(projectedCoordinate.y, 8);
        }
    }

    public Float getPdop() {
        // PDOP comes back with 2 places, unlike the heights' 4; hrms and vrms below are returned
        // exactly as stored.
        return pdop == null ? null : NumberUtils.roundToDecimalPlaces(pdop, 2);
    }

    public void setPdop(final Float pdop) {
        this.pdop = pdop;
    }

    public Float getHrms() {
        return hrms;
    }

    public void setHrms(final Float hrms) {
        this.hrms = hrms;
    }

    public Float getVrms() {
        return vrms;
    }

    public void setVrms(final Float vrms) {
        this.vrms = vrms;
    }

    public Integer getFixedSats() {
        return fixedSats;
    }

    public void setFixedSats(final Integer fixedSats) {
        this.fixedSats = fixedSats;
    }

    public List<SurveyMethod> getSurveyMethods() {
        return surveyMethods;
    }

    public int getCoordinateSrid() {
        return coordinateSrid;
    }

    public void setSurveyMethods(final List<SurveyMethod> surveyMethods) {
        // Copies the list, so later changes to the caller's list do not reach this object.
        this.surveyMethods = new ArrayList<>(surveyMethods);
    }

    /**
     * Parses a comma-separated list such as "GPS,MANUAL". Null or empty input sets the list to
     * an empty list. An unknown or
     * space-padded name throws IllegalArgumentException from valueOf.
     */
    public void setSurveyMethods(final String surveyMethodsSDelimeted) {
        if (surveyMethodsSDelimeted == null || surveyMethodsSDelimeted.length() == 0) {
            surveyMethods = new ArrayList<>();
        } else {
            surveyMethods = new ArrayList<>();

            // String.split drops trailing empty pieces, so "GPS," yields one method. ",GPS" keeps
            // an empty first name, however, and valueOf then throws.
            String[] methods = surveyMethodsSDelimeted.split(",");
            for (String method : methods) {
                surveyMethods.add(SurveyMethod.valueOf(method));
            }
        }
    }

    /**
     * Reads the fields in the order writeToParcel writes them. A presence byte (0 means null)
     * comes before each nullable number. Then come the two SRIDs, x and y, the status name, and
     * the method count followed by the method names.
     */
    protected SurveyCoordinateWithMeta(final Parcel in) {
        if (in.readByte() == 0) {
            heightAboveSeaLevel = null;
        } else {
            heightAboveSeaLevel = in.readFloat();
        }
        if (in.readByte() == 0) {
            heightOfGeoid = null;
        } else {
            heightOfGeoid = in.readFloat();
        }
        if (in.readByte() == 0) {
            pdop = null;
        } else {
            pdop = in.readFloat();
        }
        if (in.readByte() == 0) {
            hrms = null;
        } else {
            hrms = in.readFloat();
        }
        if (in.readByte() == 0) {
            vrms = null;
        } else {
            vrms = in.readFloat();
        }
        if (in.readByte() == 0) {
            fixedSats = null;
        } else {
            fixedSats = in.readInt();
        }
        coordinateSrid = in.readInt();
        projectSrid = in.readInt();
        // The coordinate is rebuilt from x and y only.
        coordinate = new Coordinate(in.readDouble(), in.readDouble());
        final String gpsStat = in.readString();
        // A null string means no status was written, so gpsStatus stays null.
        if (gpsStat != null) {
            gpsStatus = GpsStatus.findStatus(gpsStat);
        }

        final int surveyMethodsSize = in.readInt();
        // The array is sized from the count written just before it, so its length matches what
        // writeStringArray stored; readStringArray fills it in place.
        final String[] surveyMethodsString = new String[surveyMethodsSize];
        in.readStringArray(surveyMethodsString);
        surveyMethods = new ArrayList<>();
        for (int i = 0; i < surveyMethodsSize; i++) {
            final String surveyMethod = surveyMethodsString[i];
            // Names go back through valueOf, so renaming a SurveyMethod constant breaks reading
            // parcels written with the old name.
            surveyMethods.add(SurveyMethod.valueOf(surveyMethod));
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Each nullable field is prefixed with 1 when present or 0 when null. The reader checks
        // that byte before reading a value, so a missing marker would shift every later field.
        if (heightAboveSeaLevel == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(heightAboveSeaLevel);
        }
        if (heightOfGeoid == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(heightOfGeoid);
        }
        if (pdop == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(pdop);
        }
        if (hrms == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(hrms);
        }
        if (vrms == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(vrms);
        }
        if (fixedSats == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(fixedSats);
        }
        dest.writeInt(coordinateSrid);
        dest.writeInt(projectSrid);
        dest.writeDouble(coordinate.x);
        dest.writeDouble(coordinate.y);
        // A null status is written as a null string, which the reader treats as absent.
        if (gpsStatus == null) {
            dest.writeString(null);
        } else {
            dest.writeString(gpsStatus.toString());
        }
        // The count goes first, then the names as strings. The constructor uses the count to size
        // its array before reading the names.
        dest.writeInt(surveyMethods.size());
        final String[] surveyMethodsString = new String[surveyMethods.size()];
        for (int i = 0; i < surveyMethods.size(); i++) {
            surveyMethodsString[i] = surveyMethods.get(i).toString();
        }
        dest.writeStringArray(surveyMethodsString);
    }

    /**
     * Android looks up this static field by name to recreate instances from a Parcel; it delegates
     * to the Parcel constructor.
     */
    public static final Creator<SurveyCoordinateWithMeta> CREATOR = new Creator<SurveyCoordinateWithMeta>() {
        @Override
        public SurveyCoordinateWithMeta createFromParcel(final Parcel in) {
            return new SurveyCoordinateWithMeta(in);
        }

        @Override
        public SurveyCoordinateWithMeta[] newArray(final int size) {
            return new SurveyCoordinateWithMeta[size];
        }
    };
}
