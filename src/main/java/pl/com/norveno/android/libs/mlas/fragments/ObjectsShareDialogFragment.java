/*
 * Shows a dialog of actions for one map object. It can export or open the object's geometry as KML
 * or GPX, save it as a goto object, share one of its coordinates as a link, and optionally send a
 * print request. The three newInstance factories put either a table name and row id, or a geometry
 * with optional print points, into the arguments. onCreate copies these into fields, and
 * onCreateView wires each row's click handler to those fields. When no geometry was passed,
 * getGeometry loads it in the background into the shared geometry field that every action reads.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.utils.ExportGeometry;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class ObjectsShareDialogFragment extends AppCompatDialogFragment {
    /**
     * Argument keys. Each factory writes only some of them and onCreate reads all of them, so
     * absent keys fall back to the Bundle defaults of null, 0 or false.
     */
    private static final String TABLE_NAME = "table_name";
    private static final String PK_UID = "pk_uid";
    private static final String GEOMETRY = "geometry";
    private static final String PRINT_PDF = "print_pdf";
    private static final String START = "start";
    private static final String FINISH = "finish";
    private static final String MIDDLE = "middle";


    /**
     * The saveGoTo handler takes its database-backed path only when this is non-empty and mPkUid
     * is non-zero.
     */
    private String mTableName = "";
    private long mPkUid = 0;
    /**
     * Every click handler reads this field. It is set from the arguments, or later by the
     * background load in getGeometry.
     */
    private Geometry geometry;
    /**
     * Print-only points, added as they are to the bounding box and turned into WKT in
     * goToPrintActivity. start and finish are dereferenced there, while middle may be null.
     */
    private Coordinate start;
    private Coordinate middle;
    private Coordinate finish;

    private EditText objectName;
    private TableRow exportKML;
    private TableRow openKML;
    private TableRow exportGPX;
    private TableRow openGPX;
    private TableRow saveGoTo;
    private TableRow shareAsLink;
    private TableRow printAsPdf;

    /**
     * Controls whether the print row is visible. It stays false unless the five-argument factory
     * set it.
     */
    private boolean printPdf = false;

    private GotoObjectMapComponent gotoComponent;

    /**
     * Database-backed variant. No GEOMETRY key is stored, so the geometry is fetched later by
     * getGeometry.
     */
    public static ObjectsShareDialogFragment newInstance(String tableName, long pkUid) {
        ObjectsShareDialogFragment fragment = new ObjectsShareDialogFragment();
        Bundle args = new Bundle();
        args.putString(TABLE_NAME, tableName);
        args.putLong(PK_UID, pkUid);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Geometry-only variant. With no table name or row id, saving goes through addGotoObject with
     * the geometry itself.
     */
    public static ObjectsShareDialogFragment newInstance(Geometry geometry) {
        ObjectsShareDialogFragment fragment = new ObjectsShareDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(GEOMETRY, geometry);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * @param geometry - linia WGS84
     * @param start    - start punktu w PL1992 do wydruku
     * @param middle   - middle punktu jeżeli jest, w PL1992 do wydruku
     * @param finish   - koniec punktu w PL1992 do wydruku
     */
    public static ObjectsShareDialogFragment newInstance(Geometry geometry, boolean printPdf, Coordinate start, Coordinate middle, Coordinate finish) {
        // Only this factory can turn printing on. The geometry must be a MultiLineString for the
        // cast in goToPrintActivity to succeed.
        ObjectsShareDialogFragment fragment = new ObjectsShareDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(GEOMETRY, geometry);
        args.putSerializable(START, start);
        args.putSerializable(MIDDLE, middle);
        args.putSerializable(FINISH, finish);
        args.putBoolean(PRINT_PDF, printPdf);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their initial values: an empty table name, row id 0, a
        // null geometry and printing off.
        if (getArguments() != null) {
            // getString yields null when the key is missing, and the saveGoTo check treats null
            // like an empty name.
            mTableName = getArguments().getString(TABLE_NAME);
            mPkUid = getArguments().getLong(PK_UID);
            // The stored geometry is read as any geometry type; a missing key yields null
            // and the geometry is then loaded from the database in onCreateView.
            geometry = (Geometry) getArguments().getSerializable(GEOMETRY);
            printPdf = getArguments().getBoolean(PRINT_PDF);
            start = (Coordinate) getArguments().getSerializable(START);
           middle = (Coordinate) getArguments().getSerializable(MIDDLE);
            finish = (Coordinate) getArguments().getSerializable(FINISH);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.object_sharing);
        View rootView = inflater.inflate(R.layout.fragment_objects_share_dialog, container, false);

        objectName = rootView.findViewById(R.id.object_name);
        // Fetched before getObjectName is called further down, because that method reads this
        // component's highest object number.
        gotoComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);



        exportKML = rootView.findViewById(R.id.export_kml);
        exportKML.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Writes the current geometry under the typed name with a fixed description; the
                // extension argument picks the file format.
                ExportGeometry.export(".kml", objectName.getText().toString(), "desc", geometry,
                        (AppCompatActivity) getActivity());
            }
        });

        openKML = rootView.findViewById(R.id.open_kml);
        openKML.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same data as the export row, plus a MIME type so the file can be handed to
                // another app.
                ExportGeometry.open("application/vnd.google-earth.kml+xml", ".kml", objectName.getText().toString(), "desc", geometry,
                        (AppCompatActivity) getActivity());
            }
        });

        exportGPX = rootView.findViewById(R.id.export_gpx);
        exportGPX.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExportGeometry.export(".gpx", objectName.getText().toString(), "desc", geometry,
                        (AppCompatActivity) getActivity());
            }
        });

        openGPX = rootView.findViewById(R.id.open_gpx);
        openGPX.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExportGeometry.open("application/gpx+xml", ".gpx", objectName.getText().toString(), "desc", geometry,
                        (AppCompatActivity) getActivity());
            }
        });

        saveGoTo = rootView.findViewById(R.id.save_goto);
        saveGoTo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // True when the user left the default name unchanged. In that case the next object
                // number (max + 1) is passed along, e.g. max 4 gives 5; otherwise null is passed.
                boolean editNameOfObject = StringUtils.equals(objectName.getText().toString(), getObjectName());
                // A non-empty table name with a non-zero row id stores a reference to the database
                // row; any other case stores the geometry itself.
                if (mTableName != null && !"".equals(mTableName) && mPkUid != 0) {
                    // The goto type is derived from the JTS geometry type name, so the geometry
                    // must already be loaded when this row is tapped.
                    gotoComponent.addGotoObjectFromDb(MLasGotoObjectType.fromLayerVectorType(geometry.getGeometryType()),
                            mTableName, mPkUid, objectName.getText().toString(), editNameOfObject ? Integer.valueOf(gotoComponent.getMaxObjectNumber() + 1) : null, true);
                } else {
                    gotoComponent.addGotoObject(MLasGotoObjectType.fromLayerVectorType(geometry.getGeometryType()),
                            geometry, objectName.getText().toString(),  editNameOfObject ? Integer.valueOf(gotoComponent.getMaxObjectNumber() + 1) : null, false,false);
                }
                dismiss();
            }
        });

        shareAsLink = rootView.findViewById(R.id.share_as_link);
        shareAsLink.setOnClickListener(v -> showShareDialog(geometry));

        printAsPdf = rootView.findViewById(R.id.print_pdf);
        // The print row is visible only when printPdf was set by the print factory.
        printAsPdf.setVisibility(printPdf ? View.VISIBLE : View.GONE);
        // The broadcast is built and sent before the dialog closes, while objectName can still be
        // read.
        printAsPdf.setOnClickListener(v -> {
            goToPrintActivity();
            dismiss();
        });


        // Prefills the default name. The saveGoTo handler compares against this same text to
        // decide whether to pass a number.
        objectName.setText(getObjectName());


        // A null geometry triggers the background load, which uses the stored table name and row
        // id.
        if (geometry==null){
            getGeometry(mTableName,mPkUid);
        }

        return rootView;
    }
    /**
     * Builds the default name from the goto_point_description_format resource and the next free
     * number, e.g. a max of 7 formats 8.
     */
    private String getObjectName() {
        int n = gotoComponent.getMaxObjectNumber() + 1;
        return String.format(getString(R.string.goto_point_description_format), n);
    }


    /**
     * Reads the row's geometry in WGS84 on a background thread and writes it into the shared
     * field. The UI is touched only in onPostExecute, on the main thread.
     */
    public void getGeometry(final String tableName, final long pkUid){

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                AMLDatabase db = AMLDatabase.getInstance();
                geometry = db.getGeometry(tableName, pkUid, SpatialReferenceSystem.WGS84.srid);
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                // The share row is made visible here only when the loaded geometry's type name is
                // Point.
                if ("Point".equals(geometry.getGeometryType())) shareAsLink.setVisibility(View.VISIBLE);
            }

        }.execute();

    }

    private void showShareDialog(Geometry geo) {
        final GotoObjectMapComponent mapComponent = gotoComponent;
        // Nothing happens when no goto component was found.
        if (mapComponent != null) {
            final String shareUrl = prepareShareUrl(geo);

            // This VIEW intent is offered as an extra chooser entry, so the link can be opened
            // directly as well as sent as plain text.
            Intent openLinkIntent = new Intent();
            openLinkIntent.setAction(Intent.ACTION_VIEW);
            openLinkIntent.setData(Uri.parse(shareUrl));

            Intent sendTextIntent = new Intent();
            sendTextIntent.setAction(Intent.ACTION_SEND);
            sendTextIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            sendTextIntent.setType("text/plain");

            // A null title leaves the chooser with its default title.
            Intent chooser = Intent.createChooser(sendTextIntent, null);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { openLinkIntent });
            requireActivity().startActivity(chooser);
        }
    }

    public String prepareShareUrl(Geometry geometry) {
        // getCoordinate gives one vertex of the geometry, which for a Point is its only vertex. It
        // is written y first, e.g. x 21.0 and y 52.2 give "52.2,21.0". String concatenation keeps
        // '.' as the decimal separator whatever locale is passed to format.
        Coordinate centroid = geometry.getCoordinate();
        return String.format(Locale.getDefault(), requireContext().getString(R.string.goto_share_url),
                centroid.y + "," + centroid.x);
    }

    private void goToPrintActivity() {


        // Expects a MultiLineString in WGS84. It is reprojected to PL1992 and tagged with SRID
        // 2180, the same value later passed for the WKT points.
        MultiLineString geometryMlas_1992 = new SRSTransformation(SpatialReferenceSystem.WGS84.srid,
                SpatialReferenceSystem.PL1992.srid).getTransformation().transform((MultiLineString) geometry);

        geometryMlas_1992.setSRID(2180);


        // The box starts at the first route vertex, so each min/max comparison in the loop starts
        // from a real value.
        double minX = geometryMlas_1992.getCoordinates()[0].x;
        double minY = geometryMlas_1992.getCoordinates()[0].y;
        double maxX = geometryMlas_1992.getCoordinates()[0].x;
        double maxY = geometryMlas_1992.getCoordinates()[0].y;

        // The print points join the route vertices, so the frame also covers start and finish when
        // they lie off the route. A null middle is skipped.
        List<Coordinate> coordinates=new ArrayList(Arrays.asList(geometryMlas_1992.getCoordinates()));
        coordinates.add(start);
        if (null != middle) coordinates.add(middle);
        coordinates.add(finish);

        for (Coordinate waypoint : coordinates) {

            if (waypoint.x < minX)
                minX = waypoint.x;
            if (waypoint.x > maxX)
                maxX = waypoint.x;
            if (waypoint.y < minY)
                minY = waypoint.y;
            if (waypoint.y > maxY)
                maxY = waypoint.y;
        }

        MapExtent extent = new MapExtent();
        extent.setMinY(minY);
        extent.setMaxY(maxY);
        extent.setMinX(minX);
        extent.setMaxX(maxX);

        // The box is scaled with multiplyBy(1.2) before its sides are measured, and the frame is
        // built around the scaled box.
        MapExtent newextent = extent.multiplyBy(1.2);

        // Height and width are measured with getDistanceBetween along the scaled box's left and
        // bottom edges.
        double height = JtsGeometryHelper.getDistanceBetween(new Coordinate(newextent.getMinX(), newextent.getMinY()), new Coordinate(newextent.getMinX(), newextent.getMaxY()));
        double width = JtsGeometryHelper.getDistanceBetween(new Coordinate(newextent.getMinX(), newextent.getMinY()), new Coordinate(newextent.getMaxX(), newextent.getMinY()));

        // Centre of the scaled box, e.g. minX 100 and maxX 300 give x0 200.
        double x0 = newextent.getMinX() + (newextent.getMaxX() - newextent.getMinX()) / 2.0;
        double y0 = newextent.getMinY() + (newextent.getMaxY() - newextent.getMinY()) / 2.0;


        // Receivers of this broadcast action get the page frame, route and points as WKT, with
        // geometrySrid set to 2180.
        Intent intent = new Intent("mapView:printMapextentPicked");
        GeometryFactory fact = new GeometryFactory();

        Point st = fact.createPoint(start);
        Point fn = fact.createPoint(finish);
        String middleWKT, startWKT, finishWKT;

        // middle_point is added only when a middle point exists, so receivers must allow it to be
        // absent.
        if (null != middle) {
            Point md = fact.createPoint(middle);
            middleWKT = getExtentGeometryWKT(2180, md);
            intent.putExtra("middle_point", middleWKT);
        }
        // Start and finish go through getExtentGeometryWKT, which reprojects them from the
        // selected map CRS when it differs from 2180.
        startWKT = getExtentGeometryWKT(2180, st);
        finishWKT = getExtentGeometryWKT(2180, fn);
        intent.putExtra("start_point", startWKT);
        intent.putExtra("finish_point", finishWKT);

        LinearRing ml;

        int srid = 2180;
        String geometryWkt, route_wkt;

        intent.putExtra("geometrySrid", srid);

        // page proportions 210 x 303
        double widthAsHeight = width * 303.0 / 210.0;

        // widthAsHeight is the height a 210:303 page would have at this width, e.g. width 100
        // gives 144.3. A taller box, say height 303, keeps its height, and its corners lie 303 ×
        // 210/303 / 2 = 105 from the bottom and top midpoints, at 270 and 90 degrees.
        if (height > widthAsHeight) {


            Coordinate p0 = new Coordinate(x0, newextent.getMinY());
            Coordinate p1 = JtsGeometryHelper.getCoordinateFromBasePoint(p0, Math.toRadians(270), height * 210.0 / 303.0 / 2d);
            Coordinate p2 = JtsGeometryHelper.getCoordinateFromBasePoint(new Coordinate(x0, newextent.getMinY()), Math.toRadians(90), height * 210.0 / 303.0 / 2d);
            Coordinate p3 = JtsGeometryHelper.getCoordinateFromBasePoint(new Coordinate(x0, newextent.getMaxY()), Math.toRadians(90), height * 210.0 / 303.0 / 2d);
            Coordinate p4 = JtsGeometryHelper.getCoordinateFromBasePoint(new Coordinate(x0, newextent.getMaxY()), Math.toRadians(270), height * 210.0 / 303.0 / 2d);


            // The ring repeats p1 at the end, since a JTS LinearRing must be closed.
            ml = fact.createLinearRing(new Coordinate[]{p1, p2, p3, p4, p1});

            geometryWkt = new WKTWriter().write(ml);
            // The route WKT is the same reprojected line in both branches; only the frame differs.
            route_wkt = new WKTWriter().write(geometryMlas_1992);

            intent.putExtra("geometryWkt", geometryWkt);
            intent.putExtra("path_wkt", route_wkt);

        } else {

            // Here the box is wide relative to the page ratio, e.g. width 210 and height 100 give
            // widthAsHeight 303. Each corner then lies 151.5 from the left or right edge midpoint,
            // at 180 and 0 degrees.
            Coordinate p0 = new Coordinate(newextent.getMinX(), y0);
            Coordinate p1 = JtsGeometryHelper.getCoordinateFromBasePoint(p0, Math.toRadians(180), widthAsHeight / 2.0d);
            Coordinate p2 = JtsGeometryHelper.getCoordinateFromBasePoint(new Coordinate(newextent.getMaxX(), y0), Math.toRadians(180), widthAsHeight / 2d);
            Coordinate p3 = JtsGeometryHelper.getCoordinateFromBasePoint(new Coordinate(newextent.getMaxX(), y0), Math.toRadians(0), widthAsHeight / 2d);
            Coordinate p4 = JtsGeometryHelper.getCoordinateFromBasePoint(new Coordinate(newextent.getMinX(), y0), Math.toRadians(0), widthAsHeight / 2d);


            ml = fact.createLinearRing(new Coordinate[]{p1, p2, p3, p4, p1});
            geometryWkt = new WKTWriter().write(ml);
            route_wkt = new WKTWriter().write(geometryMlas_1992);

            intent.putExtra("geometryWkt", geometryWkt);
            intent.putExtra("path_wkt", route_wkt);
        }


        // The typed object name is sent as the document title.
        intent.putExtra("pdf_document_tilte", objectName.getText().toString());
        // Sent through the map component's LocalBroadcastManager, so only receivers registered
        // inside this app get it.
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }


    /**
     * Reprojects the point from the selected map CRS to wmsSrid and returns it as WKT; a null
     * point gives null.
     */
    public String getExtentGeometryWKT(int wmsSrid, Point point) {

        if (point != null) {
            // The point is treated as being in the selected map CRS and is transformed only when
            // that CRS differs from wmsSrid; with 2180 selected it passes through untouched.
            int srid = AppProperties.getInstance().getSelectedMapCrs();
            Point geometry = (srid != wmsSrid)
                    ? new SRSTransformation(srid,
                    wmsSrid).getTransformation().transform(point)
                    : point;
            WKTWriter writer = new WKTWriter();
            return writer.write(geometry);

        } else return null;
    }
}
