/*
 * An immutable goto target carrying a JTS geometry, its type and metadata, passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must use the same field
 * order: timestamp, geometry as WKT text, type name, gotoObjectId, description, visible,
 * objectNumber. Each nullable Integer is preceded by a presence byte. getDestinationPoint and
 * getTwoNearestPoints derive target coordinates from the geometry relative to a given start point.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.Date;

public class MLasGotoObject implements Parcelable {
    public final Integer gotoObjectId;
    public final String description;
    public final Date createTimestamp;
    public final Geometry geometry;
    public final boolean visible;
    public final Integer objectNumber;
    public final MLasGotoObjectType type;

    public MLasGotoObject(Integer gotoObjectId, String description, Date createTimestamp, Geometry geometry, boolean visible, Integer objectNumber, MLasGotoObjectType type) {
        this.gotoObjectId = gotoObjectId;
        this.description = description;
        this.createTimestamp = createTimestamp;
        this.geometry = geometry;
        this.visible = visible;
        this.objectNumber = objectNumber;
        this.type = type;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to either method
     * must be mirrored in the other. If the WKT fails to parse, geometry is left null instead of
     * aborting the unparcel.
     */
    protected MLasGotoObject(Parcel in) {
        createTimestamp = new Date(in.readLong());
        Geometry gg;
        try {
            gg = new WKTReader().read(in.readString());
        } catch (ParseException e) {
            e.printStackTrace();
            gg = null;
        }
        geometry = gg;
        // valueOf reads back the enum name that writeToParcel wrote with toString.
        type = MLasGotoObjectType.valueOf(in.readString());

        // A presence byte of 0 means the Integer was null; any other value means an int follows.
        if (in.readByte() == 0) {
            gotoObjectId = null;
        } else {
            gotoObjectId = in.readInt();
        }
        description = in.readString();
        visible = in.readByte() != 0;
        if (in.readByte() == 0) {
            objectNumber = null;
        } else {
            objectNumber = in.readInt();
        }
    }

    /**
     * For POINT the point's own coordinate is returned and startPoint is ignored. For lines and
     * polygons, DistanceOp gives two points: index 0 lies on startPoint and index 1 lies on the
     * geometry. Index 1 is therefore the closest spot on the target.
     */
    public Coordinate getDestinationPoint(Point startPoint) {
        if(MLasGotoObjectType.POINT.equals(type)) {
            return geometry.getCoordinate();
        } else {
            DistanceOp distanceOp = new DistanceOp(startPoint, geometry);
            return distanceOp.nearestPoints()[1];
        }
    }

    /**
     * Returns one element for POINT and two for other types, with the start-side point first and
     * the geometry-side point second. Callers must check the array length before reading index 1.
     */
    public Coordinate[] getTwoNearestPoints(Point firstPoint) {
        if(MLasGotoObjectType.POINT.equals(type)) {
            return new Coordinate[]{geometry.getCoordinate()};
        } else {
            DistanceOp distanceOp = new DistanceOp(firstPoint, geometry);
            return distanceOp.nearestPoints();
        }
    }

    @Override
    public String toString() {
        // Geometry is left out of the string; only the scalar fields appear.
        return "MLasGotoObject{" +
                "gotoObjectId=" + gotoObjectId +
                ", description='" + description + '\'' +
                ", createTimestamp=" + createTimestamp +
                ", visible=" + visible +
                ", objectNumber=" + objectNumber +
                ", type=" + type +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createTimestamp, geometry and type are dereferenced without null checks, so
        // createTimestamp and type must be set before parcelling.
        dest.writeLong(createTimestamp.getTime());
        dest.writeString(new WKTWriter().write(geometry));
        dest.writeString(type.toString());
        // A presence byte is written before the int, so a null Integer survives the round trip as
        // null.
        if (gotoObjectId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(gotoObjectId);
        }
        dest.writeString(description);
        // visible is stored as a single byte, 1 for true and 0 for false, and read back as "not
        // zero".
        dest.writeByte((byte) (visible ? 1 : 0));
        if (objectNumber == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(objectNumber);
        }
    }

    /**
     * Required by Parcelable so the platform can rebuild instances through the Parcel constructor.
     */
    public static final Creator<MLasGotoObject> CREATOR = new Creator<MLasGotoObject>() {
        @Override
        public MLasGotoObject createFromParcel(Parcel in) {
            return new MLasGotoObject(in);
        }

        @Override
        public MLasGotoObject[] newArray(int size) {
            return new MLasGotoObject[size];
        }
    };
}
