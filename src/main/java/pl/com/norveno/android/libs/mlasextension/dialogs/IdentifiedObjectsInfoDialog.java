/*
 * Shows the map objects found by an identification query in an expandable list, with one group per
 * object and one child row per attribute or computed measurement. onCreateView takes the
 * parcelable result list from saved state or from the arguments. setItems turns each object into a
 * GroupItem, adding perimeter and area rows for polygons, a length row for lines and coordinate
 * rows for points. The groups then go to the adapter. The same list is written back in
 * onSaveInstanceState, so a recreated dialog rebuilds the same groups, and subclasses can change
 * the title, the adapter, single-group expansion and the measurement rows through the protected
 * hooks.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;

public class IdentifiedObjectsInfoDialog extends AppCompatDialogFragment
        implements IdentifiedObjectsAdapter.IdentifiedObjectsAdapterFeedback {
    public static final String SEARCH_RESULT_KEY = "searchResultKey";
    /**
     * Degree sign used between the whole degrees and the minutes in convertDecimalToDegreeString.
     */
    private static final char DEGREE_CHAR = (char) 0x00B0;

    private ExpandableListView exList;
    /**
     * Group data built by setItems; its indices match the list's group positions, which
     * expandOnStart and onGroupExpand rely on.
     */
    private List<GroupItem> objects;
    /**
     * Raw parcelable results, kept so onSaveInstanceState can store exactly what was shown.
     */
    private ArrayList<IdentifiedGeometryObject> searchResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_object_identification, container);

        if (objects == null)
            objects = new ArrayList<IdentifiedObjectsInfoDialog.GroupItem>();

        getDialog().setTitle(getString(getTitleStringId()));

        // restore search results from saved state, otherwise take them from arguments
        Bundle arrayBundle;
        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCH_RESULT_KEY))
            arrayBundle = savedInstanceState;
        else
            arrayBundle = getArguments();

        // The list must be present under SEARCH_RESULT_KEY, because setItems calls size() on it
        // without a null check.
        searchResult = arrayBundle.getParcelableArrayList(SEARCH_RESULT_KEY);

        setItems(searchResult);
        exList = view.findViewById(R.id.identification_ExpandableList);

        // preparing list data
        final IdentifiedObjectsAdapter adapter = prepareObjectsAdapter();
        // When this hook returns true, expanding any group collapses every other group.
        if (expandOnlyOneAtTheTime())
            exList.setOnGroupExpandListener(onGroupExpand);
        adapter.addItems(objects);

        // setting list adapter
        exList.setAdapter(adapter);
        // The first group is always expanded before the per-object flags are applied.
        exList.expandGroup(0);

        expandOnStart(exList, objects);

        return view;
    }

    /**
     * Expands each group flagged openedOnStart, in order. With single expansion on, each expansion
     * collapses the others, so only the last flagged group stays open, or group 0 if none is
     * flagged.
     */
    private void expandOnStart(ExpandableListView exList, List<GroupItem> objects) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).isOpenedOnStart()) {
                exList.expandGroup(i);
            }
        }
    }

    /**
     * Hook for subclasses; the returned string resource becomes the dialog title.
     */
    protected Integer getTitleStringId() {
        return R.string.object_identification_title;
    }

    /**
     * Casts the host activity, so the dialog must be shown from an AppCompatActivity. The dialog
     * passes itself as the adapter's feedback target.
     */
    protected IdentifiedObjectsAdapter prepareObjectsAdapter() {
        return new IdentifiedObjectsAdapter((AppCompatActivity) getActivity(), this);
    }

    protected boolean expandOnlyOneAtTheTime() {
        return true;
    }

    /**
     * Returning false drops all measurement and coordinate rows, leaving only attribute rows.
     */
    protected boolean showGeometricParams() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key the arguments use, so onCreateView finds it first after
        // recreation.
        outState.putParcelableArrayList(SEARCH_RESULT_KEY, searchResult);
        super.onSaveInstanceState(outState);
    }

    // creating groups
    private void setItems(List<IdentifiedGeometryObject> layerObjectList) {
        // preparing list item data
        List<ChildItem> childItems;
        childItems = new ArrayList<IdentifiedObjectsInfoDialog.ChildItem>();

        if (objects == null) {
            objects = new ArrayList<IdentifiedObjectsInfoDialog.GroupItem>();
        }

        // One GroupItem is appended per input object, in input order, so object i becomes list
        // group i.
        for (int i = 0; i < layerObjectList.size(); i++) {
            IdentifiedGeometryObject layerObject = layerObjectList.get(i);
            childItems = new ArrayList<IdentifiedObjectsInfoDialog.ChildItem>();

            String layerName = layerObject.getLayerName();
            String title = layerObject.getLayerDescription();
            String titleExpanded = layerObject.getLayerDescriptionExpanded();
            boolean openedOnStart = layerObject.isOpenedOnStart();
            for (IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute attribute : layerObject.getAttributes()) {
                // Monitoring attributes get a localized label instead of their stored description.
                String headerName = attribute.attributeType.equals(LayerVectorAttributeType.MONITORING)
                        ? getString(R.string.monitoring_label) : attribute.attributeDescription;
                // Attribute rows carry a literal title and no resource id. The measurement rows
                // added below do the reverse.
                childItems.add(new ChildItem(headerName, null, attribute.attributeValue, attribute.attributeName, attribute.attributeType));
            }

            // The group id defaults to the object's item id. It is replaced by the first attribute
            // named exactly "PK_UID", whose value must parse as an Integer or a
            // NumberFormatException is thrown.
            long PK_UID = layerObject.getItemId();
            for (ChildItem item : childItems) {
                if (item.getAttrName().equals("PK_UID")) {
                    PK_UID = Integer.valueOf(item.getValue());
                    break;
                }
            }

            Geometry geometry = layerObject.getGeometry();
            // The geometry type string is matched case-insensitively against the GeometryType
            // constants. Types not listed here get no measurement rows.
            if (geometry != null && showGeometricParams()) {
                if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.POLYGON.toString())
                        || geometry.getGeometryType().equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())) {
                    double area = MeasureHelper.measurePolygonArea(geometry, geometry.getSRID());
                    // For polygons the perimeter is measured ring by ring over every ring and
                    // part, and the lengths are summed.
                    double lengthMeters = measurePartsLength(geometry.getBoundary(), geometry.getSRID());
                    // The perimeter row is added before the area row, which fixes their order in
                    // the list.
                    childItems.add(new ChildItem(null, R.string.object_identification_polygon_lenght,
                            MeasureHelper.getLengthWithUnit(getActivity(), lengthMeters, LengthUnits.METER),
                            null, LayerVectorAttributeType.DOUBLE));
                    childItems.add(new ChildItem(null, R.string.object_identification_polygon_area,
                            MeasureHelper.getAreaWithUnit(getActivity(), area, AreaUnits.SQ_METER), null, LayerVectorAttributeType.DOUBLE));
                } else if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.LINESTRING.toString())
                        || geometry.getGeometryType().equalsIgnoreCase(GeometryType.MULTILINESTRING.toString())) {
                    // Each line part is measured on its own and the results are summed. For
                    // example, two parts of 100 m and 50 m give 150 m, with no gap between the
                    // parts counted.
                    double length = measurePartsLength(geometry, geometry.getSRID());
                    childItems.add(new ChildItem(null, R.string.object_identification_line_lenght,
                            MeasureHelper.getLengthWithUnit(getActivity(), length, LengthUnits.METER), null, LayerVectorAttributeType.DOUBLE));
                } else if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.POINT.toString())) {
                    DecimalFormat df = new DecimalFormat("#.##");
                    // A point has a single coordinate, so the first one is its position.
                    Coordinate pointCoord = geometry.getCoordinates()[0];
                    // When the geometry's SRID differs from the layer's SRID, the point is
                    // converted into the layer's system (using the layer's projection text), so
                    // the shown coordinates match the layer.
                    if (layerObject.getLayerSrid() != layerObject.getGeometry().getSRID()) {
                        SRSTransformation transformation = new SRSTransformation(layerObject.getGeometry().getSRID(),
                                layerObject.getLayerProjText(), layerObject.getLayerSrid());
                        pointCoord = transformation.getTransformation().transform(pointCoord);
                    }

                    // Only WGS84 layers get degree-minute-second output with hemisphere letters.
                    // Other layers show raw x and y with at most two decimals, for example
                    // 512345.678 becomes "512345.68", using the default locale's separator.
                    boolean isSRIDGeodecicForWebMercator = layerObject.getLayerSrid() == SpatialReferenceSystem.WGS84.srid;
                    if (isSRIDGeodecicForWebMercator) {
                        // y is latitude and x is longitude. The letter comes from the sign, so
                        // zero counts as N or E.
                        childItems.add(new ChildItem(null, R.string.object_identification_point_lat, convertDecimalToDegreeString(pointCoord.y)
                                + (pointCoord.y >= 0 ? "N" : "S"), null, LayerVectorAttributeType.STRING));
                        childItems.add(new ChildItem(null, R.string.object_identification_point_lon, convertDecimalToDegreeString(pointCoord.x)
                                + (pointCoord.x >= 0 ? "E" : "W"), null, LayerVectorAttributeType.STRING));
                    } else {
                        childItems.add(new ChildItem(null, R.string.object_identification_point_x, df.format(pointCoord.x), null, LayerVectorAttributeType.STRING));
                        childItems.add(new ChildItem(null, R.string.object_identification_point_y, df.format(pointCoord.y), null, LayerVectorAttributeType.STRING));
                    }
                }
            }
            // The group keeps the childItems list itself rather than a copy.
            objects.add(new GroupItem(title, titleExpanded, layerName,
                    layerObject.isMeasurementLayer(), layerObject.isMonitoringLayer(), childItems, PK_UID, openedOnStart, layerObject.getUuidIfSurvey(), geometry));
        }
    }

    /**
     * Measures each sub-geometry's coordinates separately, so no segment joins the end of one part
     * to the start of the next. For a polygon boundary this sums every ring, and a single
     * LineString counts as one part.
     */
    private double measurePartsLength(Geometry lines, int srid) {
        double length = 0;
        for (int i = 0; i < lines.getNumGeometries(); i++)
            length += MeasureHelper.measureLineLength(lines.getGeometryN(i).getCoordinates(), srid);
        return length;
    }

    /**
     * Drops the sign, because callers append the hemisphere letter. For example, 52.5125 gives 52
     * degrees, 3150.75 % 60 = 30 minutes and 189045 % 60 = 45 seconds, so "52°30'45.00\"". The
     * seconds use the default locale's decimal separator.
     */
    private String convertDecimalToDegreeString(double value) {
        double degreeValue = Math.abs(value);
        int hh = (int) (degreeValue);
        int mm = (int) ((degreeValue * 60) % 60);
        float ss = (float) (degreeValue * 3600 % 60);
        return hh + "" + DEGREE_CHAR + mm + "'" + String.format("%.2f", ss) + "\"";
    }

    /**
     * Data for one list group: titles, layer flags, child rows, the resolved PK_UID, and the
     * survey uuid and geometry passed through from the identified object. As a non-static inner
     * class, each instance is bound to a dialog instance.
     */
    public class GroupItem {
        private String title;
        private String titleExpanded;
        private String layerName;
        private List<ChildItem> itemList;
        private boolean isMeasurementLayer;
        private boolean isMonitoringLayer;
        private long PK_UID;
        private boolean openedOnStart;
        private String uuidIfSurvey;
        private Geometry geometry;

        public String getUuidIfSurvey() {
            return uuidIfSurvey;
        }

        public GroupItem(String title, String titleExpanded, String layerName, boolean isMeasurementLayer,
                         boolean isMonitoringLayer, List<ChildItem> itemList,
                         long PK_UID, boolean openedOnStart, String uuidIfSurvey, Geometry geometry) {
            this.title = title;
            this.titleExpanded = titleExpanded;
            this.layerName = layerName;
            this.isMeasurementLayer = isMeasurementLayer;
            this.isMonitoringLayer = isMonitoringLayer;
            this.itemList = itemList;
            this.PK_UID = PK_UID;
            this.openedOnStart = openedOnStart;
            this.uuidIfSurvey = uuidIfSurvey;
            this.geometry = geometry;
        }

        public List<ChildItem> getItemList() {
            return itemList;
        }

        public boolean isMeasurementLayer() {
            return isMeasurementLayer;
        }

        public String getTitle() {
            return title;
        }

        public String getTitleExpanded() {
            return titleExpanded;
        }

        public String getLayerName() {
            return layerName;
        }

        public long getPkUid() {
            return PK_UID;
        }

        public boolean isMonitoringLayer() {
            return isMonitoringLayer;
        }

        public void setMonitoringLayer(boolean isMonitoringLayer) {
            this.isMonitoringLayer = isMonitoringLayer;
        }

        public boolean isOpenedOnStart() {
            return openedOnStart;
        }

        /**
         * Within this class the flag is read only by expandOnStart during onCreateView, so a later
         * change affects only the next view creation.
         */
        public void setOpenedOnStart(boolean openedOnStart) {
            this.openedOnStart = openedOnStart;
        }

        public Geometry getGeometry() {
            return geometry;
        }
    }

    /**
     * One list row, set up either with a literal title (attribute rows) or a string resource
     * (measurement rows). attrName is null for measurement rows. attrType is DOUBLE for lengths
     * and areas and STRING for coordinates.
     */
    class ChildItem {
        private String title;
        private Integer titleRes;
        private String value;
        private String attrName;
        private LayerVectorAttributeType attrType;

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }

        public String getAttrName() {
            return attrName;
        }

        public Integer getTitleRes() {
            return titleRes;
        }

        public LayerVectorAttributeType getAttrType() {
            return attrType;
        }

        public ChildItem(String title, Integer titleRes, String value,
                         String attrName, LayerVectorAttributeType attrType) {
            this.title = title;
            this.titleRes = titleRes;
            this.value = value;
            this.attrName = attrName;
            this.attrType = attrType;
        }
    }

    /**
     * Adapter callback that closes this dialog.
     */
    @Override
    public void dismissDialog() {
        dismiss();
    }

    /**
     * Collapses every group except the one just expanded. It loops over objects.size(), which
     * equals the adapter's group count because the adapter was filled from objects.
     */
    private ExpandableListView.OnGroupExpandListener onGroupExpand = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            for (int i = 0; i < objects.size(); i++) {
                if (i == groupPosition) continue;
                exList.collapseGroup(i);
            }
        }
    };
}
