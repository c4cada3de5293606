/*
 * Static helpers for map start-up and restore. initDb prepares caches, databases and the selected
 * map, falling back to the first non-private map when needed. getMapLocationParams rebuilds the
 * last viewport from the center, scale and SRID saved by saveLastMapLocation, converting them when
 * the map uses another reference system. The remaining helpers show or hide one blocking loading
 * dialog under a fixed tag and build a map's attribution text.
 */
package pl.com.norveno.android.mapview.commons;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapLoaderTask;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.views.InitMapDialog;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class MapLoaderHelper {

    private static final String TAG = MapLoaderHelper.class.getSimpleName();
    private static final String DIALOG_TAG = "loadingDialog";

    public static int initDb(MapViewBase mapViewBase, int requestedMapId, boolean reloadDb,
                             MapLoaderTask.MapLoaderListener mapLoaderListener, MetaDatabaseHelper metaDatabaseHelper) {
        final Context appContext = mapViewBase.getContext().getApplicationContext();

        // The bitmap cache is initialized on every call, whether or not a reload is asked for.
        BitmapLruCache.initInstance(appContext);

        // Without reloadDb, nothing else runs: the listener is not called and the requested id is
        // returned unchanged.
        if (reloadDb) {
            // check vector database
            VectorDatabaseHelper.onVectorDbWasMoved(appContext);
            VectorDatabaseHelper.createFromAssets(appContext);

            AMLDatabase.initInstance(appContext);

            // The meta database is copied from assets only for these three config types; other
            // configs reuse whatever is already there.
            if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(appContext)) ||
                    InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(appContext)) ||
                    InitConfigType.TYPE_WAMBAF.equals(InitConfigType.getCurrentConfig(appContext))) {

                MetaDatabaseHelper.createFromAssets(appContext);
            }
            AppProperties appProperties = AppProperties.getInstance();

            // Falls back when the map properties were never set, the requested id has no row, or
            // the invalid-id flag is set. The first map with private = false becomes the selected
            // map, with its id and CRS stored and the flag cleared. Any failure, including a null
            // result when no such map exists, is rethrown as IllegalStateException.
            if (!appProperties.mapPropertiesInitialized() || !requestedMapExist(requestedMapId, metaDatabaseHelper) || appProperties.getInvalidMapId()) {
                try {
                    Map initMap = metaDatabaseHelper.getDaoFor(pl.com.norveno.android.libs.mapdata.db.models.Map.class)
                            .queryBuilder().where().eq("private", false).queryForFirst();
                    appProperties.setSelectedMapId(initMap.getId());
                    appProperties.setSelectedMapCrs(initMap.getCrs());
                    requestedMapId = initMap.getId();
                    appProperties.setInvalidMapId(false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            // The project's proj4 definition is looked up again on every reload from the AML
            // database, using the project EPSG code.
            appProperties.setProjectProj4Def(AMLDatabase.getInstance().getProj4StringFor(appProperties.getProjectEpsg()));

            // -1 means no OSM preview map id has been stored yet. If no private map has the
            // localized name, the id stays -1 and the lookup is repeated on the next reload. SQL
            // errors are only logged.
            if (TCloudProperties.getOSMMapId(mapViewBase.getContext().getApplicationContext()) == -1) {
                try {
                    final pl.com.norveno.android.libs.mapdata.db.models.Map osmMap = PrivateMapHelper
                            .getPrivateMapWithName(metaDatabaseHelper,
                                    mapViewBase.getContext().getString(R.string.tcloud_osm_preview_map_name));
                    if (osmMap != null) {
                        TCloudProperties.setOSMMapId(mapViewBase.getContext().getApplicationContext(), osmMap.getId());
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "Not private maps, tCloud previews won't work");
                }
            }

            // The listener is called last, after the databases and properties above are ready.
            if (mapLoaderListener != null) {
                mapLoaderListener.initializeMapComponents();
            }
        }
        // This is either the requested id or the fallback map's id chosen above.
        return requestedMapId;
    }


    public static boolean requestedMapExist(int requestedMapId, MetaDatabaseHelper metaDatabaseHelper) {
        try {
            // Reports whether a map row exists for this primary key, and wraps SQL errors in
            // IllegalStateException.
            return metaDatabaseHelper.getDaoFor(pl.com.norveno.android.libs.mapdata.db.models.Map.class)
                    .queryForId(requestedMapId) != null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Point getLastMapCenterPoint() {
        // The point uses the stored last center X and Y, which are in the SRID saved with them by
        // saveLastMapLocation.
        GeometryFactory geometryFactory = new GeometryFactory();
        return geometryFactory.createPoint(new Coordinate(AppProperties.getInstance().getLastMapCenterX(), AppProperties
                .getInstance().getLastMapCenterY()));
    }

    /**
     * A scale of -1 means no scale is known. The extent is null only when no scale had been saved
     * at all.
     */
    public static class MapViewportParams {
        public final double estimatedScale;
        public final MapExtent mapExtent;

        public MapViewportParams(double scale, MapExtent extent) {
            mapExtent = extent;
            estimatedScale = scale;
        }
    }

    public static MapViewportParams getMapLocationParams(int supportedSrsCode) {
        // With no saved scale (-1), the result is (-1, null). With the same SRID, the scale is
        // kept and the extent is a 2 × 2 box around the center. With another SRID, the center is
        // transformed. If it is then invalid or outside the target system's extent, or the
        // transformation throws IllegalStateException, the target's full extent is used with scale
        // -1. Otherwise the scale is estimated again for the target system.
        final Point mapCenter = getLastMapCenterPoint();

        MapPoint center = new MapPoint(mapCenter.getX(),mapCenter.getY());
        double scale = AppProperties.getInstance().getLastMapScale();
        MapExtent extent = null;
        if (scale == -1d) {
            return new MapViewportParams(-1d, null);
        }
        int projectSrsCode = AppProperties.getInstance().getLastMapSrid();
        if (projectSrsCode != supportedSrsCode) {
            final SpatialReferenceSystem lastMapProjection = pickSRS(projectSrsCode);
            final SpatialReferenceSystem supportedProjection = pickSRS(supportedSrsCode);
            final SRSTransformation mapTransformation = new SRSTransformation(lastMapProjection, supportedProjection);
            try {
                center = mapTransformation.transform(center);
                if ((!ReferenceSystemCompatibility.isMapPointCorrect(JtsGeometryHelper.createPoint(center))) ||
                   (!ReferenceSystemCompatibility.isGeometryInMapExtent(JtsGeometryHelper.createPoint(center),
                        supportedSrsCode))){
                       extent = SpatialReferenceSystem.findBySRID(supportedSrsCode).getFullExtent();
                       scale = -1d;
                } else {
                    scale = getEstimatedScale(mapTransformation, mapCenter, scale);
                }
            } catch (IllegalStateException e) {
                extent = SpatialReferenceSystem.findBySRID(supportedSrsCode).getFullExtent();
                scale = -1d;
            }
        }
        if(extent == null) {
            // For example, a center of (500000, 300000) gives the extent 499999..500001 by
            // 299999..300001.
            extent = new MapExtent(center.x - 1, center.y - 1,
                    center.x + 1, center.y + 1);
        }

        return new MapViewportParams(scale, extent);
    }

    /**
     * Estimates the scale in the target system by transforming a 256-unit wide segment.
     */
    public static double getEstimatedScale(SRSTransformation mapTransformation, Point mapCenter, double scale) {
        // The source segment runs east from the untransformed center for scale × 256 units, where
        // scale is the saved scale resolution. Its length after transformation is divided by 256.
        // For example, scale 2 gives a 512-unit segment, and if that becomes 1024 units the result
        // is 4.
        GeometryFactory geomFactory = new GeometryFactory();
        Coordinate coord1 = JtsGeometryHelper.createCoordinate(mapCenter);
        Coordinate coord2 = new Coordinate(mapCenter.getX() + scale * 256, mapCenter.getY());
        LineString line = geomFactory.createLineString(new Coordinate[]{coord1, coord2});
        return mapTransformation.getTransformation().transform(line).getLength() / 256;
    }

    /**
     * A thin wrapper over SpatialReferenceSystem.findBySRID.
     */
    public static SpatialReferenceSystem pickSRS(int id) {
        return SpatialReferenceSystem.findBySRID(id);
    }

    public static void showReloadingMap(final AppCompatActivity activity, boolean loadFirstMap) {
        FragmentManager fm = activity.getSupportFragmentManager();
        final AppCompatDialogFragment dialogFragment;
        // loadFirstMap picks the map init dialog; otherwise a progress dialog with the
        // start-screen message is shown. Neither one can be cancelled.
        if(!loadFirstMap) {
            dialogFragment = new ProgressInfoDialogFragment();
            ((ProgressInfoDialogFragment) dialogFragment).setProgressInfo(activity.getString(R.string.start_screen_progress_message));
        } else {
            dialogFragment = new InitMapDialog();
        }
        dialogFragment.setCancelable(false);

        FragmentTransaction ft = fm.beginTransaction();
        // Any dialog already under the same tag is removed in the same transaction, so at most one
        // loading dialog is left after the commit.
        Fragment prev = fm.findFragmentByTag(MapLoaderHelper.DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.add(dialogFragment, MapLoaderHelper.DIALOG_TAG);

        // Nothing is committed for a finishing activity. commitAllowingStateLoss allows the commit
        // even after the activity state has been saved.
        if (!activity.isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    public static void hideReloadingMap(AppCompatActivity activity) {
        // Does nothing when no dialog with the tag is present.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * The synchronized static method serializes saves on the class lock. It skips a null or
     * uninitialized view, a missing component and an invalid center. Otherwise it stores the
     * center, the scale resolution at the current scale index and the SRID, which
     * getMapLocationParams reads back.
     */
    public static synchronized void saveLastMapLocation(MapViewBase mapLayout) {
        if (mapLayout == null || !mapLayout.isInitialized()) {
            return;
        }
        MapComponent mapComponent = mapLayout.getMapComponent();
        if (mapComponent == null) {
            return;
        }
        MapPoint mapCenter = mapComponent.getMapCenter();
        if (!mapCenter.isInvalid()) {
            AppProperties.getInstance().setLastMapPlacement(mapCenter.x, mapCenter.y,
                    mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex()),
                    mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID());
        }
    }

    public static String getAttributionFor(MetaDatabaseHelper metaDatabaseHelper, Map map) throws SQLException {
        // The map's own attribution is used, or if that is null or empty, the first WMS layer's
        // attribution. Any vector layer attribution is appended after a newline, so "A" plus "B"
        // gives "A\nB", and a null base plus "B" gives "\nB". An IllegalStateException is logged
        // and null is returned, while SQLException propagates.
        try {
            String attribution = map.getAttribution();
            if (StringUtils.isNullOrEmpty(map.getAttribution())) {
                attribution = QueryHelper.getAttributionOfFirstLayerByType(metaDatabaseHelper, map.getId(), Layer.LayerType.WMS);
            }
            String vectorAttribution = QueryHelper.getAnyVectorLayerAttribution(metaDatabaseHelper, map.getId());
            if (vectorAttribution != null) {
                if (attribution == null) {
                    attribution = "";
                }
                attribution = attribution + "\n" + vectorAttribution;
            }
            return attribution;
        } catch (IllegalStateException e) {
            Log.w(TAG, "Error while initializing map: " + e.getMessage());
        }
        return null;
    }
}
