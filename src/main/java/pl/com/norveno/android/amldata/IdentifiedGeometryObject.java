/*
 * Holds one geometry picked out on a map layer, together with that layer's name, projection, SRID
 * and description, plus a list of name/value attributes, and moves it between Android components
 * through Parcel. writeToParcel and the Parcel constructor must write and read fields in exactly
 * the same order and with the same conditional parts. The geometry travels as WKT text with its
 * SRID sent separately, a null geometry is sent as a null string alone, and a null
 * geometryAttribute is sent as -1. Only layerDescriptionExpanded and openedOnStart can be
 * reassigned after construction, while the attribute list stays open to additions.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class IdentifiedGeometryObject implements Parcelable {

    /**
     * One attribute is parceled as a single three-string array followed by the type's index.
     */
    public static class IdentifiedGeometryObjectAttribute implements Parcelable {

        public String attributeName;

        public String attributeValue;

        public LayerVectorAttributeType attributeType;
        public String attributeDescription;

        public IdentifiedGeometryObjectAttribute(String attributeName, String attributeValue, String attributeDescription, LayerVectorAttributeType attributeType) {
            this.attributeName = attributeName;
            this.attributeValue = attributeValue;
            this.attributeType = attributeType;
            this.attributeDescription = attributeDescription;
        }

        /**
         * Array slots are name, value, description, which differs from the public constructor's
         * argument order; the slot order must match writeToParcel.
         */
        public IdentifiedGeometryObjectAttribute(Parcel in) {
            String[] data = new String[3];
            in.readStringArray(data);
            attributeName = data[0];
            attributeValue = data[1];
            attributeDescription = data[2];
            // Turns the index written by writeToParcel back into a type through getAttibuteType.
            attributeType = LayerVectorAttributeType.getAttibuteType(in.readInt());
        }

        @Override
        public void writeToParcel(Parcel dest, int flag) {
            dest.writeStringArray(new String[]{attributeName, attributeValue, attributeDescription});
            dest.writeInt(attributeType.index);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<IdentifiedGeometryObjectAttribute> CREATOR = new Creator<IdentifiedGeometryObjectAttribute>() {
            @Override
            public IdentifiedGeometryObjectAttribute createFromParcel(Parcel in) {
                return new IdentifiedGeometryObjectAttribute(in);
            }

            @Override
            public IdentifiedGeometryObjectAttribute[] newArray(int size) {
                return new IdentifiedGeometryObjectAttribute[size];
            }
        };
    }

    private final Geometry geometry;
    private final long itemId;

    private final String layerName;
    private final String layerProjText;
    private final int layerSrid;
    private final String layerDescription;

    private String layerDescriptionExpanded;
    private final boolean isMeasurementLayer;
    private final boolean isMonitoringLayer;
    private final LayerVectorAttributeType geometryAttribute;
    private final List<IdentifiedGeometryObjectAttribute> attributes;
    private final String uuidIfSurvey;

    private boolean openedOnStart;

    public IdentifiedGeometryObject(Geometry geometryWkt, long itemId,
                                    String layerName, String layerDescription,
                                    int layerSrid, String layerProjText,
                                    LayerVectorAttributeType geometryAttribute, boolean isMeasurementLayer,
                                    boolean isMonitoringLayer) {
        // Delegates with a null uuidIfSurvey; in the full constructor that argument sits before
        // isMonitoringLayer.
        this(geometryWkt, itemId, layerName, layerDescription, layerSrid, layerProjText, geometryAttribute, isMeasurementLayer, null, isMonitoringLayer);
    }

    public IdentifiedGeometryObject(Geometry geometryWkt, long itemId,
                                    String layerName, String layerDescription,
                                    int layerSrid, String layerProjText,
                                    LayerVectorAttributeType geometryAttribute, boolean isMeasurementLayer, String uuidIfSurvey,
                                    boolean isMonitoringLayer) {
        this.geometry = geometryWkt;
        this.layerSrid = layerSrid;
        this.layerProjText = layerProjText;
        this.itemId = itemId;
        this.layerName = layerName;
        this.layerDescription = layerDescription;
        this.isMeasurementLayer = isMeasurementLayer;
        this.isMonitoringLayer = isMonitoringLayer;

        this.geometryAttribute = geometryAttribute;
        // Starts empty; addAttribute and addAttributes fill it after construction.
        this.attributes = new ArrayList<>();
        this.uuidIfSurvey = uuidIfSurvey;
    }

    public String getLayerDescriptionExpanded() {
        return this.layerDescriptionExpanded;
    }

    public void setLayerDescriptionExpanded(String layerDescriptionExpanded) {
        this.layerDescriptionExpanded = layerDescriptionExpanded;
    }

    public boolean isOpenedOnStart() {
        return this.openedOnStart;
    }

    public void setOpenedOnStart(boolean openedOnStart) {
        this.openedOnStart = openedOnStart;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; any change to one side must be
     * made to the other.
     */
    protected IdentifiedGeometryObject(Parcel in) {
        WKTReader wktReader = new WKTReader();

        Geometry geom = null;
        try {
            String geomWkt = in.readString();
            // The SRID int is read only when a WKT string was present, mirroring the writer, which
            // writes it only for a non-null geometry; WKT text does not carry the SRID, so it is
            // restored with setSRID.
            if (geomWkt != null) {
                geom = wktReader.read(geomWkt);
                int srid = in.readInt();
                geom.setSRID(srid);
            }
        } catch (ParseException e) {
            // A parse failure leaves the geometry null.
            e.printStackTrace();
        }
        geometry = geom;

        // The layer SRID is parceled separately from the geometry's own SRID, so the two can
        // differ.
        layerSrid = in.readInt();
        layerProjText = in.readString();

        itemId = in.readLong();
        layerName = in.readString();
        layerDescription = in.readString();
        layerDescriptionExpanded = in.readString();
        // Booleans travel as bytes; any nonzero byte reads back as true.
        isMeasurementLayer = in.readByte() != 0;
        isMonitoringLayer = in.readByte() != 0;
        int attributeTypeIndex = in.readInt();
        // -1 is the marker writeToParcel uses for a null geometryAttribute.
        if (attributeTypeIndex == -1){
            geometryAttribute = null;
        } else {
            geometryAttribute = LayerVectorAttributeType.getAttibuteType(attributeTypeIndex);
        }
        // Rebuilds the list with the nested attribute CREATOR, the counterpart of writeTypedList.
        attributes = in.createTypedArrayList(IdentifiedGeometryObjectAttribute.CREATOR);

        // openedOnStart travels as a one-element boolean array, so it is read back the same way.
        boolean[] b = new boolean[1] ;
        in.readBooleanArray(b);
        openedOnStart = b[0];
        uuidIfSurvey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null geometry writes only a null string and no SRID, which the reader detects by the
        // null.
        if (geometry == null){
            dest.writeString(null);
        } else {
            WKTWriter wktWriter = new WKTWriter();
            dest.writeString(wktWriter.write(geometry));
            dest.writeInt(geometry.getSRID());
        }
        dest.writeInt(layerSrid);
        dest.writeString(layerProjText);

        dest.writeLong(itemId);
        dest.writeString(layerName);
        dest.writeString(layerDescription);
        dest.writeString(layerDescriptionExpanded);
        dest.writeByte((byte) (isMeasurementLayer ? 1 : 0));
        dest.writeByte((byte) (isMonitoringLayer ? 1 : 0));
        // -1 stands for a null geometryAttribute.
        if (this.geometryAttribute == null){
            dest.writeInt(-1);
        } else {
            dest.writeInt(geometryAttribute.index);
        }
        dest.writeTypedList(attributes);
        dest.writeBooleanArray(new boolean[]{openedOnStart});
        dest.writeString(uuidIfSurvey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IdentifiedGeometryObject> CREATOR = new Creator<IdentifiedGeometryObject>() {
        @Override
        public IdentifiedGeometryObject createFromParcel(Parcel in) {
            return new IdentifiedGeometryObject(in);
        }

        @Override
        public IdentifiedGeometryObject[] newArray(int size) {
            return new IdentifiedGeometryObject[size];
        }
    };


    /**
     * Arguments are name, value, description, type, the same order as the attribute constructor.
     */
    public void addAttribute(String attributeName, String attributeValue, String attributeDescription, LayerVectorAttributeType attributeType) {
        this.attributes.add(new IdentifiedGeometryObjectAttribute(attributeName, attributeValue, attributeDescription, attributeType));
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public long getItemId() {
        return itemId;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getLayerProjText() {
        return layerProjText;
    }

    public int getLayerSrid() {
        return layerSrid;
    }

    public String getLayerDescription() {
        return layerDescription;
    }

    public boolean isMeasurementLayer() {
        return isMeasurementLayer;
    }

    public boolean isMonitoringLayer() {
        return isMonitoringLayer;
    }

    public LayerVectorAttributeType getGeometryAttribute() {
        return geometryAttribute;
    }

    /**
     * Returns the internal list itself, so a caller's changes show up in this object and in what
     * it parcels.
     */
    public List<IdentifiedGeometryObjectAttribute> getAttributes() {
        return attributes;
    }

    public void addAttributes(IdentifiedGeometryObjectAttribute identifiedGeometryObjectAttribute) {
        this.attributes.add(identifiedGeometryObjectAttribute);
    }

    public String getUuidIfSurvey() {
        return uuidIfSurvey;
    }
}
